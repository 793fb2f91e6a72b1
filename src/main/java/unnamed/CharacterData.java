/*
 * Loads one character record from the resource file of the current stage, picked by
 * GameState.stage. The constructor picks the file and then runs loadData, loadHeader or both,
 * depending on mode. Each loader opens its own stream and seeks with the same two-step skip. In
 * mode 0, loadData runs and then falls through into loadHeader, which reads type and requirements
 * a second time.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// 角色数据 — 从当前关卡的资源文件读取
public final class CharacterData {

    /**
     * Stays null when GameState.stage is outside 0 to 5.
     */
    private String resourcePath;

    short type;
    short[] requirements;
    short[] params;
    short[] options;
    short[] lineFlags;
    String[] lines;

    // 构造，加载指定角色信息 (id: 角色序号, mode: 0=加载全部数据, 1=仅头部)
    public CharacterData(int id, int mode) {
        // The caller's id starts at 1; the index used for seeking starts at 0.
        --id;
        this.resourcePath = null;
        switch(GameState.stage) {
            case 0: this.resourcePath = "/res/dream.png"; break;
            case 1: this.resourcePath = "/res/queen.png"; break;
            case 2: this.resourcePath = "/res/soul.png"; break;
            case 3: this.resourcePath = "/res/rain.png"; break;
            case 4: this.resourcePath = "/res/fight.png"; break;
            case 5: this.resourcePath = "/res/belief.png"; break;
        }
        switch(mode) {
            case 0:              this.loadData(id);
            case 1:              this.loadHeader(id); break;
        }
    }

    // 加载指定角色的完整数据（总数, 属性A, 等级表, 属性B, 值表, 标签）
    private void loadData(int index) {
        DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(this.resourcePath));
        try {
            // Skips the leading 4 bytes plus 4 bytes per earlier entry, so the next readInt reads
            // this index's int; index 2 skips 12 bytes.
            dataInputStream.skip((index << 2) + 4);
            // After the readInt the stream sits at 8 + 4 × index, so this skip lands at the int
            // read plus 40 × index; index 2 lands at that value + 80.
            dataInputStream.skip(dataInputStream.readInt() + index * 36 - 8);
            this.type = dataInputStream.readShort();
            this.requirements = new short[4];
            for(byte b = 0; b < 4; ++b)
                this.requirements[b] = dataInputStream.readShort();
            this.params = new short[11];
            for(byte b = 0; b < 11; ++b)
                this.params[b] = dataInputStream.readShort();
            this.options = new short[4];
            for(byte b = 0; b < 4; ++b)
                this.options[b] = dataInputStream.readShort();
            this.lineFlags = new short[20];
            for(byte b = 0; b < 20; ++b)
                this.lineFlags[b] = dataInputStream.readShort();
            this.lines = new String[20];
            for(byte b = 0; b < 20; ++b)
                this.lines[b] = dataInputStream.readUTF();
            dataInputStream.close();
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
    }

    // 仅加载指定角色的头数据（总数与属性A）
    private void loadHeader(int index) {
        DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(this.resourcePath));
        try {
            dataInputStream.skip((index << 2) + 4);
            dataInputStream.skip(dataInputStream.readInt() + index * 36 - 8);
            this.type = dataInputStream.readShort();
            this.requirements = new short[4];
            for(byte b = 0; b < 4; ++b) {
                this.requirements[b] = dataInputStream.readShort();       
            }
            dataInputStream.close();
        } catch (IOException e) {/* ignore */}
    }

    // 获取总数
    public final short getType() {
        return this.type;
    }

    // 获取属性组数据

    public final short[] getOptions() {
        return this.options;
    }

}
