/*
 * Holds a position, width, timer and speed that setup() sets together. After that only y moves,
 * through moveDown and moveUp, and only the timer can be reassigned, while width and speed stay as
 * set. The no-argument constructor leaves every value at zero until setup is called.
 */
package unnamed;

public final class Mover2 implements Positioned {

    private int width;

    private int x;

    private int y;

    private int timer;

    private int speed;

    public Mover2()
    {
    }

    public final void setup(int x, int y, int width, int timer, int speed)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.timer = timer;
        this.speed = speed;
    }

    public final void moveDown(int delta){
        y += delta;
    }

    public final void moveUp(int delta){
        y -= delta;
    }

    public final int getX(){
        return x;
    }

    public final int getY(){
        return y;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getTimer() {
        return this.timer;
    }

    public final void setTimer(int timer) {
        this.timer = timer;
    }

    public final int getSpeed() {
        return this.speed;
    }
}
