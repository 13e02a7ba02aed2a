// Stand-in for the maker's utility library: facts about this machine.
package cattura.utils.os;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class OSSystemState {
    public static String getMachineName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException exception) {
            return "localhost";
        }
    }
}
