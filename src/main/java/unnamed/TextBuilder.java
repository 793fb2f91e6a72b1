package unnamed;

// 提示文字换新；排版由 TextRenderer.laidOut 复位完成，这里无事可做
public final class TextBuilder {
}
