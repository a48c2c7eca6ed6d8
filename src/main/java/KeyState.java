// KeyState — the last direction key: pressed is 1 until the level takes it, direction is 8 up,
// 2 down, 1 left, 4 right or 127 none

public final class KeyState {
    public int pressed;
    public int direction;
}
