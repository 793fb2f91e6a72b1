/*
 * Keeps its own copy of the given strings, filled element by element.
 */
package unnamed;

final class TextList {

	String[] items;

	public TextList(EffectListener parent, String[] texts) {
		this.items = new String[texts.length];
		for (int i = 0; i < this.items.length; i++) {
			this.items[i] = texts[i];
		}
	}
}
