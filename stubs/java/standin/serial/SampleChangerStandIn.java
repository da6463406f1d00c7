package standin.serial;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Stands in for the sample changer of auto calibration (controllers/AutoCalController): commands
 * are lines ending in "\r\n" and so are the answers. "ping" gives "pong", "U" gives "up", "D"
 * gives "dn", "H" gives the progress line "homing" and then "home", a position n gives "Pos k" for
 * each position k passed on the way and then "R" + n; "abort" stops with no answer. Commands come
 * on standard input and answers go to standard output, so that socat can put it on a
 * pseudo-terminal (stubs/serial/start.sh samplechanger). Moves are logged on standard error.
 */
public class SampleChangerStandIn {

    public static void main(String[] args) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        PrintStream out = System.out;
        int pos = 0;

        String cmd;
        while ((cmd = in.readLine()) != null) {
            cmd = cmd.trim();
            if (cmd.equals("ping")) {
                out.print("pong\r\n");
            } else if (cmd.equals("U")) {
                out.print("up\r\n");
            } else if (cmd.equals("D")) {
                out.print("dn\r\n");
            } else if (cmd.equals("H")) {
                out.print("homing\r\n");
                pos = 0;
                out.print("home\r\n");
            } else if (cmd.matches("\\d+")) {
                int target = Integer.parseInt(cmd);
                while (pos != target) {
                    pos += pos < target ? 1 : -1;
                    out.print("Pos " + pos + "\r\n");
                }
                out.print("R" + target + "\r\n");
            }
            out.flush();
            if (!cmd.isEmpty()) {
                System.err.println("samplechanger: " + cmd + " (position " + pos + ")");
            }
        }
    }
}
