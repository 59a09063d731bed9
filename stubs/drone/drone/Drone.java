// Stand-in for the drone: a plain device on loopback 127.0.0.2 that the app's code can talk to here.
package drone;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Drone {
    public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    public volatile byte[] lastControl;
    public volatile int controlFrames;
    public volatile int liveClients = 1;
    public volatile int battery;
    public volatile boolean flying;
    public volatile int height;
    public volatile String wifiName = "FUNSNAP_DRONE";
    public volatile String wifiPassword = "12345678";
    public volatile String frequency = "50HZ";
    public volatile String serial = "SN0000000001";
    public volatile String armVersion;
    public volatile int flyVersion;
    public volatile File sdCard;
    final boolean mjpeg;

    public Drone(File sdCard, int battery, String armVersion, int flyVersion, boolean mjpeg) {
        this.sdCard = sdCard;
        this.battery = battery;
        this.armVersion = armVersion;
        this.flyVersion = flyVersion;
        this.mjpeg = mjpeg;
    }

    public void start() throws Exception {
    }

    public void stop() {
    }
}
