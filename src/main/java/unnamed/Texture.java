package unnamed;

// 纹理 — 按帧画图的宿主（战斗画面）：names[k] 横向分成 frameCounts[k] 帧，画第 frames[k][0] 帧，中心在 (x, y)
public interface Texture
{
    void drawTiles( String[] names, int x, int y, int layer, int[] frameCounts, int[][] frames, int[] offsets );

    void drawTiles( String name, int x, int y, int layer, int frameCount, int[] frames, int offset );
}
