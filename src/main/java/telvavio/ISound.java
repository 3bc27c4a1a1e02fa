/*
 * Sound playback contract: prepare, play and stop tunes, volumes, ticks.
 */
package telvavio;

public interface ISound {
   void prepare(int tune, boolean isMusic);

   void play(int tune, boolean isMusic, boolean loop);

   void stop();

   void setVolume(int music, int sfx);

   void tick();
}
