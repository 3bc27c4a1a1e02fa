package game;

public interface ILayer {
    public abstract void update(ICircularBuffer buffer, int k, int l, int i1, int j1, int k1, int l1);
}
