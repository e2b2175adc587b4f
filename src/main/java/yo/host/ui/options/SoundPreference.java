/*
 * Volume slider preference that plays a rain sample as a preview while the user drags. The value
 * lives in pendingProgress until a view is bound and in the SeekBar after that, and getProgress
 * reads whichever holds it. Starting a drag creates a SoundManager and a SoundPlayer if they don't
 * exist yet, and each slider change updates the manager's volume. The IdleTimer's tick signal
 * stops the preview. releasePlayers and onDetached dispose of both players, so the next drag
 * builds them again.
 */
package yo.host.ui.options;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.core.sound.SoundManager;
import app.core.sound.SoundPlayer;
import app.event.Event;
import app.event.Listener;
import s.a.i0.time.IdleTimer;

import yo.app.R;

public class SoundPreference extends Preference {

  private SeekBar seekBar;

  private SoundPlayer rainPlayer;

  private SoundManager soundPlayer;

  private TextView nameView;

  private IdleTimer timer;

  private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
      startPlaying();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      updateVolume();
    }
  };

  private void updateVolume() {
    if (soundPlayer == null) return;
    // Progress is divided by 100, so 60 gives a volume of 0.6.
    float volume = seekBar.getProgress() / 100.0f;
    soundPlayer.setVolume(volume);
  }

  private void startPlaying() {
    // Created on the first drag, with the current slider volume applied before playback begins.
    if (soundPlayer == null) {
      soundPlayer =  new SoundManager(getContext(), "sound");
      updateVolume();
    }
    if (rainPlayer == null) {
      rainPlayer = new SoundPlayer(soundPlayer, "yolib/rain_universal1.ogg");
      // The rain sample keeps its own fixed level of 0.6 under the manager's slider volume.
      rainPlayer.setVolume(0.6f);
    }
    rainPlayer.setPlaying(true);
    // Each call starts the timer; its tick runs playerListener, which pauses the rain sample.
    timer.start();
  }

  private Listener<Event> playerListener = new Listener<Event>() {

    @Override
    public void onEvent(Event e) {
      if (rainPlayer != null) {
        rainPlayer.setPlaying(false);
      }
    }
  };

  @Override
  public void onDetached() {
    super.onDetached();
    releasePlayers();
    if (timer != null) {
      timer.getTickSignal().remove(playerListener);
      timer.stop();
      timer = null;
    }
  }

  /**
   * Stops and disposes both players and nulls the fields, so repeated calls do nothing and
   * startPlaying can rebuild them.
   */
  public void releasePlayers () {
    if (rainPlayer != null) {
      rainPlayer.setPlaying(false);
      rainPlayer.dispose();
      rainPlayer = null;
    }
    if (soundPlayer != null) {
      soundPlayer.dispose();
      soundPlayer = null;
    }
  }

  private int pendingProgress = 0;

  public int getProgress() {
    if (seekBar != null)
      return seekBar.getProgress();
    return pendingProgress;
  }

  public void setProgressAndPreview(int progress) {
    setPendingProgress(progress);
    if (seekBar != null) {
      // Skips the preview when the bound slider already shows this value.
      if (seekBar.getProgress() == progress) return;
      seekBar.setProgress(progress);
      startPlaying();
    }
  }

  public void setPendingProgress(int progress) {
    // Stores the value only; a slider that is already bound is not updated until the next bind.
    if (pendingProgress == progress) return;
    pendingProgress = progress;
  }

  public SoundPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    View view = holder.itemView;
    if (seekBar != null) {
      pendingProgress = seekBar.getProgress();
      seekBar.setOnSeekBarChangeListener(null);
    }
    seekBar = (SeekBar)view.findViewById(R.id.seekBar);
    seekBar.setProgress(pendingProgress);
    seekBar.setOnSeekBarChangeListener(seekListener);
    seekBar.setOnKeyListener(new View.OnKeyListener() {

      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
      }
    });
    nameView = (TextView)view.findViewById(R.id.soundName);
    nameView.setText(getTitle());
    timer = new IdleTimer(5000L, 1);
    timer.getTickSignal().add(playerListener);
  }

  public SoundPreference(Context context) {
    super(context);
  }

}
