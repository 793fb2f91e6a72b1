package unnamed;

public final class LightEffect extends SpriteBase {
  // 特效所渲染的纹理
  String texturePath = "/res/battle/effect/light/light";
  // 特效所属纹理所有者
  Texture owner;
  // 特效所属容器
  EffectListener scene;
  // 坐标X
  int posX2;
  // 坐标Y
  int posY2;

  // 参数1:容器
  // 参数2:X坐标
  // 参数3:Y坐标
  // 参数4:纹理所有者
  // 参数5、6:绘制坐标
  // 参数7:Layer参数
  public LightEffect(EffectListener sceneListener, int posX, int posY, Texture characterTexture, int posX2, int posY2, int layer) {
    scene = sceneListener;
    this.posX2 = posX;
    this.posY2 = posY;
    owner = characterTexture;
    this.layer = (short)layer;
    this.posX = (short)posX2;
    this.posY = (short)posY2;
    ResourceLoader.loadImage(this.texturePath);
    active = true;
  }

}
