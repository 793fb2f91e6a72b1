/*
 * Holds one text label's strings, size, padding, index and color; the constructor sets these,
 * while yOffset starts at -6 and state at 0.
 */
package unnamed;

final class TextLabel {
    String label;
    String name = "";
    int width;
    int height;
    int yOffset = -6;
    int padding;
    int index;
    int state = 0;
    int color;

    public TextLabel(String name, int index, String label, int width, int height, int padding, int color) {
        this.label = label;
        this.width = width;
        this.height = height;
        this.padding = padding;
        this.name = name;
        this.index = index;
        this.color = color;
    }
}
