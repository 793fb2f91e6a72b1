/*
 * Sets up a light effect sprite from its constructor arguments: the listening scene, an end point,
 * the owner texture, and a layer and draw position narrowed to short. It then loads the light
 * texture and marks the sprite active.
 */
package unnamed;

public final class LightEffect extends SpriteBase {
  // 特效所渲染的纹理
  String texturePath = "/res/battle/effect/light/light";
  // 特效所属纹理所有者
  Texture owner;
  // 特效所属容器
  EffectListener scene;
  // 坐标X
  int endX;
  // 坐标Y
  int endY;

  // 参数1:容器
  // 参数2:X坐标
  // 参数3:Y坐标
  // 参数4:纹理所有者
  // 参数5、6:绘制坐标
  // 参数7:Layer参数
  public LightEffect(EffectListener sceneListener, int endX, int endY, Texture characterTexture, int drawX, int drawY, int layer) {
    scene = sceneListener;
    this.endX = endX;
    this.endY = endY;
    owner = characterTexture;
    this.layer = (short)layer;
    this.posX = (short)drawX;
    this.posY = (short)drawY;
    ResourceLoader.loadImage(this.texturePath);
    active = true;
  }

}
