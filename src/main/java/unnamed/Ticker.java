package unnamed;

public final class Ticker {

    int startX;
    int startY;
    int count;
    int limit;
    int steps;
    boolean running;
    int startDelay;
    byte state = 0x00;

    public Ticker(int startX, int startY, int startDelay, int count, int limit, int steps) {
    	this.startX = startX;
		this.startY = startY;
		this.count = 0;
    	this.startDelay = startDelay;
    	this.limit = 50;
    	if (this.count > this.limit) {
    		this.state = 1;
		}
		this.steps = 3;
		this.running = true;
    }
}
