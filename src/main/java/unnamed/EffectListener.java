package unnamed;

import engineModule.BaseScreen;

// 特效的宿主 — 战斗画面：粒子放进 scene.sparks，光环放进 scene.tickers，特效结束时回调 onBurstEnd
public abstract class EffectListener extends BaseScreen
{
    BattleScreen scene;

    // 特效在 (x, y) 结束
    abstract void onBurstEnd( int layer, int x, int y, boolean last );
}
