package standin.serial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stands in for the relay module of controllers/RelayController: one-byte commands with no line
 * ends. The ping "'" is answered with the byte 'R'; "Q" and "W" open terminals 1 and 2, "1" and
 * "2" close them, with no answer. Commands come on standard input and the answer goes to standard
 * output, so that socat can put it on a pseudo-terminal (stubs/serial/start.sh relay). Terminal
 * switches are logged on standard error.
 */
public class RelayStandIn {

    public static void main(String[] args) throws IOException {
        InputStream in = System.in;
        OutputStream out = System.out;

        int cmd;
        while ((cmd = in.read()) != -1) {
            switch (cmd) {
                case '\'': out.write('R'); out.flush(); break;
                case 'Q': System.err.println("relay: terminal 1 open"); break;
                case 'W': System.err.println("relay: terminal 2 open"); break;
                case '1': System.err.println("relay: terminal 1 closed"); break;
                case '2': System.err.println("relay: terminal 2 closed"); break;
                default: break;
            }
        }
    }
}
