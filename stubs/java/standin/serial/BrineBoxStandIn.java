package standin.serial;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Stands in for the brine station (the "BrineBox" of controllers/BrineBoxController): one-letter
 * commands, each answered by one line ending in "\r\n". Commands come on standard input and
 * answers go to standard output, so that socat can put it on a pseudo-terminal
 * (stubs/serial/start.sh brinebox). Fan and solenoid switches are logged on standard error.
 * With the argument "absent", no analyzer sits in the box ("D" answers "0").
 */
public class BrineBoxStandIn {

    public static void main(String[] args) throws IOException {
        boolean analyzerPresent = !(args.length > 0 && args[0].equals("absent"));
        boolean fanOn = false;
        boolean solenoidOpen = false;
        InputStream in = System.in;
        PrintStream out = System.out;

        int cmd;
        while ((cmd = in.read()) != -1) {
            String rsp;
            switch (cmd) {
                case 'I': rsp = "BRINEBOX"; break;
                case 'D': rsp = analyzerPresent ? "1" : "0"; break;
                case 'E': rsp = fanOn ? "1" : "0"; break;
                case 'Q': rsp = solenoidOpen ? "1" : "0"; break;
                case 'F': fanOn = true; rsp = "FAN ON"; break;
                case 'Y': fanOn = false; rsp = "FAN OFF"; break;
                case 'P': solenoidOpen = true; rsp = "SOLENOID ON"; break;
                case 'X': solenoidOpen = false; rsp = "SOLENOID OFF"; break;
                default: continue;
            }
            if (rsp.length() > 1 && !rsp.equals("BRINEBOX")) {
                System.err.println("brinebox: " + rsp);
            }
            out.print(rsp + "\r\n");
            out.flush();
        }
    }
}
