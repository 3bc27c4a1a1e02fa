package telvavio;

public interface ISound {
   void prepare(int soundIndex, boolean isMusic);

   void play(int soundIndex, boolean isSequence, boolean restart);

   void stop();

   void setVolume(int soundIndex, int volume);

   void tick();
}
