package unnamed;

// 有位置的物体
public interface Positioned {
}
