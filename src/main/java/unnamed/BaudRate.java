/*
 * Lists the supported baud rates; each constant holds its integer speed, which getSpeed returns
 * unchanged.
 */
package unnamed;

public enum BaudRate {
    SPEED_1200(1200),
    SPEED_2400(2400),
    SPEED_4800(4800),
    SPEED_9600(9600),
    SPEED_14400(14400),
    SPEED_19200(19200),
    SPEED_38400(38400),
    SPEED_56000(56000),
    SPEED_57600(57600),
    SPEED_115200(115200);

    private int speed;

    BaudRate(int speed) {
        this.speed = speed;
    }

    public final int getSpeed() {
        return speed;
    }
}
