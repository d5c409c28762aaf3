/*
 * Runs a native game inside the GameView and relays its callbacks (alerts, pause controls,
 * challenge outro, game end, progress) through the AndroidApplication.GameController methods it
 * implements. Touch and accelerometer input is turned into Runnables on a static queue, and those
 * Runnables run only when some thread calls pumpEvents. Numbered dialogs built in onCreateDialog
 * form the pause menu (1), a three-second resume countdown (2), the challenge outro card (4), a
 * challenge message form (5) and a volume control (6). The pause and challenge dialogs switch the
 * view to render-when-dirty and back to continuous rendering. Lifecycle callbacks pause, release
 * and re-initialise native and audio state, and the pause-timer fields track idle time. Game end
 * routes to calibration storage, a live room or a post-game view, then finish() kills the process.
 */
package com.tortelix.ttr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalmevia.network.DMOBackendResponse;
import com.dratefen.android.Activity;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSUserDefaults;
import com.quaredor.orbital.AndroidApplication;
import com.quaredor.orbital.util.Selector;
import com.quaredor.orbital.util.SelectorTarget;
import com.zaldetia.coresocial.utilities.CSPerson;
import com.zaldetia.taptapcore.frontend.game.TTRLoadingShieldView;
import com.zaldetia.taptapcore.network.TTRConnection;
import com.tortelix.taptapcore.RootViewController;
import com.tortelix.taptaprevenge4.R;
import com.tortelix.ttr.widget.TTRImageView;

import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/**
 * Registered as the game view's touch listener and the accelerometer listener in onStart, and as
 * the native end-game listener in onCreate.
 */
public class TTRGameActivity extends
    Activity implements
    View.OnTouchListener,
    SensorEventListener,
    AndroidApplication.GameController {
  /**
   * Intent extra key under which onCreate expects a serializable NSDictionary of game settings;
   * onCreate throws if it is absent.
   */
  public static final String EXTRA_GAME_SETTINGS =
    "com.tortelix.ttr.extra.EXTRA_GAME_SETTINGS";
  /**
   * Single thread that times the countdown ticks; each tick posts back through handler, so the
   * dialogs themselves are touched only on the main thread.
   */
  private final ScheduledExecutorService scheduler = Executors
    .newScheduledThreadPool(1);

  /**
   * Keys read from these settings in this class: liveEnabled, isCalibration, roomInfo, challengeId
   * and challenger_avatar_src.
   */
  private NSDictionary gameSettings;

  /**
   * Created in onCreate on the main thread; work coming from native callbacks or the scheduler is
   * posted here to reach the UI.
   */
  private Handler handler;

  /**
   * Set on every onCreateDialog call, so it refers to the most recently created dialog; finish()
   * and ready() dismiss whatever it holds.
   */
  Dialog dialog;

  /**
   * Stops displayGameControls from pausing and opening the menu a second time; the countdowns and
   * the alert countdown's dismissal reset it to false.
   */
  private boolean areGameControlsVisible = false;

  private TTRLoadingShieldView loadingShieldView;

  public NSDictionary getGameSettings() { return gameSettings; }

  private GameView gameView;

  /**
   * While true, onGameEnd parks its end-of-game work in postChallengeOutroRunnable instead of
   * running it.
   */
  private boolean isChallengeOutroVisible;

  /**
   * Set by onGameEnd during the outro; continueAfterChallengeOutro runs it once and then clears
   * it.
   */
  private Runnable postChallengeOutroRunnable;

  /** Challenge Outro State. */
  private boolean gameReachedEnd;
  /**
   * Chooses whose avatar the outro card shows: the local person's when true, the challenger's from
   * the settings otherwise.
   */
  private boolean p1Wins;

  /**
   * pauseTimer and pauseTimerStart are millisecond timestamps, and their difference is the idle
   * time that checkIdleTime compares with gIdleTime.
   */
  private long pauseTimer = 0;
  private long pauseTimerStart = 0;
  /**
   * Idle threshold of 15000 ms, i.e. 15 seconds.
   */
  static final long gIdleTime = 15000;
  /**
   * True after onCreate and onRestart until checkIdleTime first runs; while true, onResume does
   * not open the pause menu.
   */
  private boolean firstTime = true;
  /**
   * Set by onPause and stopGame and cleared by onResume and onRestart; checkIdleTime and
   * updatePauseTimer do nothing while it is true.
   */
  private boolean gamePaused = false;

  // for reading battery status
  private GameActivityReceiver m_batRec = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    m_batRec = new GameActivityReceiver();
    firstTime = true;
    clearPauseTimer();

    handler = new Handler();

    // The cast throws ClassCastException if the extra holds another serializable type; a missing
    // extra yields null and is caught below.
    gameSettings =
      (NSDictionary) getIntent().getSerializableExtra(EXTRA_GAME_SETTINGS);

    if (gameSettings == null) {
      // Fails fast, because nearly every later callback dereferences gameSettings.
      throw new IllegalStateException(
          "Game Settings was null and not in Intent");
    }

    // Must come before setContentView, or Android throws when the window feature is requested.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().addFlags(
      WindowManager.LayoutParams.FLAG_FULLSCREEN |
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
      );

    setContentView(R.layout.game);
    gameView = (GameView) findViewById(R.id.game);
    loadingShieldView =
        (TTRLoadingShieldView) findViewById(R.id.loading_shield_view);
    // The shield stays up until ready() hides it.
    loadingShieldView.show(gameSettings);

    AndroidApplication.getInstance().setEndGameListener(this);

    // Captured once here; onTouch uses these sizes to scale touch coordinates.
    windowWidth=this.getWindowManager().getDefaultDisplay().getWidth();
    windowHeight=this.getWindowManager().getDefaultDisplay().getHeight();
  }

  /**
   * Android calls this once per id and reuses the returned dialog on later showDialog calls.
   * Values read here, such as gameReachedEnd, p1Wins and the initial count text, are therefore
   * fixed at the first creation.
   */
  @Override protected Dialog onCreateDialog(final int id) {
    Log.d("TTRGameActivity", "onCreateDialog(" + id + ")");
    if (id == 1) {
      final AlertDialog.Builder b = new AlertDialog.Builder(this);
      Log.d("TTRGameActivity", "RENDERMODE_WHEN_DIRTY");
      // Stops continuous GL redraws while the pause menu is up.
      gameView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
      b.setTitle("Game Paused");

      // Live games have no Restart entry, so End Game is item 2 here and item 3 in the other menu.
      if (Boolean.TRUE.equals(gameSettings.get("liveEnabled"))) {
        final CharSequence[] items =
            { "Volume", "Resume", "End Game" };
        b.setItems(items, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int item) {
            switch (item) {
            case 0:
              // Opens the volume dialog, whose OK button reopens this menu.
              dialog.cancel();
              showDialog(6);
              break;
            case 1:
              dialog.cancel();
              // Resume goes through the three-second countdown rather than resuming at once.
              showDialog(2);
              break;
            case 2:
              // Dismisses the menu, tells native to end the game, then resumes the native loop
              // paused by displayGameControls and restores continuous rendering.
              handler.post(new Runnable() {
                public void run() {
                  dialog.dismiss();
                  gameView.onResumeGame();
                  AndroidApplication.getInstance().nativeGameShouldEnd();
                  AndroidApplication.getInstance().nativeResume();
                  gameView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                }
              });
              break;
            }
          }
        });
      } else {
        final CharSequence[] items =
            { "Volume", "Resume", "Restart", "End Game" };
        b.setItems(items, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int item) {
            switch (item) {
            case 0:
              dialog.cancel();
              showDialog(6);
              break;
            case 1:
              dialog.cancel();
              showDialog(2);
              break;
            case 2:
              // Hands the settings over for a fresh game in a new process; finish() then kills
              // this one.
              RootViewController.getInstance().restartGameInNewProcess(
                  gameSettings);
              finish();
              break;
            case 3:
              handler.post(new Runnable() {
                public void run() {
                  dialog.dismiss();
                  gameView.onResumeGame();
                  AndroidApplication.getInstance().nativeGameShouldEnd();
                  AndroidApplication.getInstance().nativeResume();
                  gameView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                }
              });
              break;
            }
          }
        });
      }

      // Back behaves like Resume and starts the countdown; returning false leaves the key event
      // unconsumed.
      b.setOnKeyListener(new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode,
          KeyEvent event) {
          if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.dismiss();
            showDialog(2);
          }
          return false;
        }
      });
      dialog = b.create();
      // Not cancelable, so Back is handled only by the key listener above.
      dialog.setCancelable(false);
    }
    if (id == 2) {
      // Each show() schedules four ticks at 0, 1, 2 and 3 seconds. The first three set the text to
      // "3", "2" and "1", and the last closes the dialog.
      dialog = new Dialog(this) {
        @Override public void show() {
          super.show();
          // Because the ticks are rescheduled on every show(), a reused dialog counts again from
          // "3".
          for(int t = 0; t <= 3; t++) {
            final int time = t;
            Log.d("TTRGameActivity", "Create Timer For: " + time);
            scheduler.schedule(new Runnable() {
              public void run() {
                handler.post(new Runnable() {
                  public void run() {
                    Log.d("TTRGameActivity", "Timer: " + time);
                    if (time == 3) {
                      // When the activity is paused, the countdown only closes and neither the
                      // game view nor the native side is resumed.
                      if (TTRGameActivity.this.isPaused()) {
                        dismiss();
                        areGameControlsVisible = false;
                      } else {
                        TTRGameActivity.this.clearPauseTimer();
                        areGameControlsVisible = false;
                        dismiss();
                        gameView.onResumeGame();
                        TTRGameActivity.this.clearPauseTimer();
                        AndroidApplication.getInstance().nativeResume();
                      }
                    } else {
                      // Inside this Dialog subclass, findViewById resolves against the dialog's
                      // own countdown layout, not the activity.
                      final TextView count =
                        (TextView) findViewById(R.id.count);
                      if (count != null) {
                        count.setText("" + (3 - time));
                      }
                    }
                  }
                });
              }
            }, t, TimeUnit.SECONDS);
          }
        }
      };

      // Every dismissal of the countdown, timed or not, restores continuous rendering.
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface arg0) {
          Log.d("TTRGameActivity", "RENDERMODE_CONTINUOUSLY 2");
          gameView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }
      });
      dialog.setContentView(R.layout.countdown_dialog);
      dialog.setTitle("");
      final TextView count = (TextView) dialog.findViewById(R.id.count);
      if (count != null) {
        count.setText("3");
      }
      dialog.getWindow().setBackgroundDrawableResource(
        android.R.color.transparent);
      // A dim amount of zero keeps the game visible behind the count.
      dialog.getWindow().getAttributes().dimAmount = 0;
    }
    if (id == 4) {
      dialog = new Dialog(this);
      dialog.setTitle("");
      dialog.setContentView(R.layout.post_challenge_view);
      dialog.setCancelable(false);
      dialog.getWindow().setBackgroundDrawableResource(
          android.R.color.transparent);

      final ImageView backgroundView =
          (ImageView) dialog.findViewById(R.id.background);
      // gameReachedEnd picks the winner card; otherwise the forfeit card is shown.
      backgroundView.setImageDrawable(getResources().getDrawable(
              gameReachedEnd ?
                  R.drawable.post_challenge_winner_card :
                  R.drawable.post_challenge_forfeit_card));
      final TTRImageView avatarView =
          (TTRImageView) dialog.findViewById(R.id.avatar_image);
      // If p1Wins, the URL is the local person's large avatar as a string, or null when it has
      // none; otherwise it is challenger_avatar_src from the settings. The missing_avatar_large
      // drawable is passed along either way.
      avatarView.setImageWithURL(p1Wins ?
          CSPerson.localPerson().getLargeAvatarURL() != null ? CSPerson
                  .localPerson().getLargeAvatarURL().toString() : null :
            (String) gameSettings.get("challenger_avatar_src"),
            getResources().getDrawable(R.drawable.missing_avatar_large));

      // Next closes the card, resumes rendering and runs any deferred game-end work.
      dialog.findViewById(R.id.next).setOnClickListener(
          new View.OnClickListener() {
            public void onClick(final View v) {
              dialog.dismiss();
              Log.d("TTRGameActivity", "RENDERMODE_CONTINUOUSLY 3");
              gameView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
              continueAfterChallengeOutro();
            }
          });
    } else if (id == 5) {
      dialog = new Dialog(this);
      dialog.setTitle("");
      dialog.setContentView(R.layout.post_challenge_messenger_view);
      dialog.setCancelable(false);
      dialog.getWindow().setBackgroundDrawableResource(
          android.R.color.transparent);
      final EditText editText =
          (EditText) dialog.findViewById(R.id.message_text);

      dialog.findViewById(R.id.send).setOnClickListener(
          new View.OnClickListener() {
            public void onClick(final View v) {
              // Sends the typed text as challenge_message and the settings' challengeId as
              // challenge_hash.
              final NSDictionary messageDict = new NSDictionary();
              messageDict.setObjectForKey(
                  editText.getText().toString(),
                  "challenge_message");
              messageDict.setObjectForKey(
                  gameSettings.objectForKey("challengeId"),
                  "challenge_hash");
              final DMOBackendResponse response =
                  TTRConnection.connection().submitChallengeMessage(messageDict);
              // The response is delivered by selector name to this listener object, so the method
              // name must match the string exactly and carry @SelectorTarget.
              response.returnTargetAndAction(
                  this,
                  new Selector("submitChallengeMessageDidComplete"));
            }

            @SelectorTarget
            public void submitChallengeMessageDidComplete(
              final DMOBackendResponse response) {
              // The dialog closes only once the backend response arrives, and the outro then
              // continues as it does for Cancel.
              dialog.dismiss();
              Log.d("TTRGameActivity", "RENDERMODE_CONTINUOUSLY 4");
              gameView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
              continueAfterChallengeOutro();
            }
          });

      // Cancel continues the outro without sending anything.
      dialog.findViewById(R.id.cancel).setOnClickListener(
          new View.OnClickListener() {
            public void onClick(final View v) {
              dialog.dismiss();
              Log.d("TTRGameActivity", "RENDERMODE_CONTINUOUSLY 5");
              gameView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
              continueAfterChallengeOutro();
            }
          });
    } else if (id == 6) {
      final AlertDialog.Builder builder =
          new AlertDialog.Builder(this);
      builder.setTitle("Media volume");
      builder.setCancelable(false);
      // OK returns to the pause menu, not straight to the game.
      builder.setPositiveButton("OK",
          new DialogInterface.OnClickListener() {
            public void onClick(
                final DialogInterface dialog,
                final int whichButton) {
              showDialog(1);
            }
          });
      final AudioManager audioManager =
          (AudioManager) getSystemService(Context.AUDIO_SERVICE);
      final SeekBar volBar = new SeekBar(this);
      // The bar runs from 0 to 150 and maps linearly onto the music stream. For example, with a
      // maximum of 15 and a current volume of 10, progress starts at 150 * 10 / 15 = 100. The
      // float operands keep this division from truncating.
      final float streamInitialVolume =
          audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      final float streamMaxVolume =
          audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      volBar.setPadding(20, 0, 20, 0);
      volBar.setMax(150);
      volBar.setProgress((int) (150 * streamInitialVolume / streamMaxVolume));
      volBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        public void onStopTrackingTouch(final SeekBar seekBar) {
        }

        public void onStartTrackingTouch(final SeekBar seekBar) {
        }

        public void onProgressChanged(
            final SeekBar seekBar,
            final int progress,
            final boolean fromUser) {
          // The result is truncated to an integer: progress 60 with a maximum of 15 gives volume
          // 6, and progress 59 gives 5.9, which becomes 5.
          final float streamNewVolume =
              (progress / 150.f) * streamMaxVolume;
          audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
              (int) streamNewVolume,
              AudioManager.FLAG_PLAY_SOUND);
        }
      });
      // Hardware volume keys move the bar by 10, clamped to 0..150, and onProgressChanged then
      // applies the change. Key-down events are consumed, so the system volume change is not
      // applied on top.
      builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
        public boolean onKey(
            final DialogInterface dialog,
            final int keyCode,
            final KeyEvent event) {
          if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
              volBar.setProgress(Math.max(0, volBar.getProgress() - 10));
              return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
              volBar.setProgress(Math.min(150, volBar.getProgress() + 10));
              return true;
            }
          }
          return false;
        }
      });
      builder.setView(volBar);
      dialog = builder.create();
    }
    // Every dialog built here gets the fullscreen flag before it is returned.
    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    return dialog;
  }

  /**
   * Clears the flag first, so an onGameEnd that arrives afterwards runs at once instead of being
   * deferred.
   */
  void continueAfterChallengeOutro() {
    isChallengeOutroVisible = false;
    if (postChallengeOutroRunnable != null) {
      postChallengeOutroRunnable.run();
      postChallengeOutroRunnable = null;
    }
  }

  /**
   * Blocks the calling thread with LockSupport.park until OK is pressed. OK finishes the activity,
   * which kills the process, and unparks the thread. The dialog is shown through the main-thread
   * handler, so a call made on the main thread would block the very post that shows it.
   */
  @Override
  public void alert(final String title, final String message) {
    final Thread current = Thread.currentThread();
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        finish();
        LockSupport.unpark(current);
      }
    });
    handler.post(new Runnable() {
      public void run() {
        builder.create().show();
      }
    });
    LockSupport.park();
  }

  /**
   * Pauses rendering and shows a native-requested alert that has only a negative button. Pressing
   * it runs a three-second countdown; once that dismisses, the native side is told that button
   * index 0 of this source was clicked.
   */
  @Override
  public void showUIAlertView(
      final int source,
      final String title,
      final String message,
      final String cancelButtonTitle) {
    areGameControlsVisible =
        true;
    Log.d("TTRGameActivity", "RENDERMODE_WHEN_DIRTY");
    gameView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    final TTRGameActivity activity = this;
    handler.post(new Runnable() {
      public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
            TTRGameActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(cancelButtonTitle,
            new DialogInterface.OnClickListener() {
              public void onClick(
                  final DialogInterface _dialog,
                  final int which) {
                // Uses the same tick schedule as dialog 2, but skips the isPaused check and also
                // resumes audio before resuming native.
                final Dialog countdownDialog = new Dialog(activity) {
                  @Override public void show() {
                    super.show();
                    for(int t = 0; t <= 3; t++) {
                      final int time = t;
                      Log.d("TTRGameActivity", "Create Timer For: "
                          + time);
                      scheduler.schedule(new Runnable() {
                        public void run() {
                          handler.post(new Runnable() {
                            public void run() {
                              Log.d("TTRGameActivity", "Timer: " + time);
                              if (time == 3) {
                                dismiss();
                                AndroidApplication.getInstance()
                                    .audioResume();
                                AndroidApplication.getInstance()
                                  .nativeResume();
                                clearPauseTimer();
                              } else {
                                final TextView count =
                                  (TextView) findViewById(R.id.count);
                                if (count != null) {
                                  count.setText("" + (3 - time));
                                }
                              }
                            }
                          });
                        }
                      }, t, TimeUnit.SECONDS);
                    }
                  }
                };
                countdownDialog
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                      public void onDismiss(DialogInterface arg0) {
                        Log.d("TTRGameActivity", "RENDERMODE_CONTINUOUSLY 6");
                          gameView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                          // Always reports index 0, the alert's only button, and reopens the way
                          // for displayGameControls by clearing the flag.
                          AndroidApplication.getInstance()
                            .nativeAlertViewClickedButtonAtIndex(source, 0);
                          areGameControlsVisible = false;
                      }
                    });
                countdownDialog
                  .setContentView(R.layout.countdown_dialog);
                countdownDialog.setTitle("");
                final TextView count =
                  (TextView) countdownDialog.findViewById(R.id.count);
                if (count != null) {
                  count.setText("3");
                }
                countdownDialog.getWindow().setBackgroundDrawableResource(
                  android.R.color.transparent);
                countdownDialog.getWindow().getAttributes().dimAmount = 0;

                // Queues the countdown's show() on the handler, to run after the alert's click
                // handler returns.
                handler.post(new Runnable() {
                  public void run() {
                    countdownDialog.show();
                  }
                });
              }
            });
        builder.create().show();
      }
    });
  }

  /**
   * Kills the process after finishing, so posted runnables, scheduled countdown ticks and queued
   * input events never run after this.
   */
  @Override public void finish() {
    if (dialog != null) {
      dialog.dismiss();
    }

    super.finish();

    Log.d("TTR", "--------------------- EXIT --------------");
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  /**
   * Dismisses any tracked dialog, then on the main thread removes the loading shield. Challenge
   * games only make the shield invisible; other games call hide(). It then clears the view
   * background and enables touch forwarding.
   */
  public void ready() {
    if (dialog != null) {
      dialog.dismiss();
    }
    handler.post(new Runnable() {
      public void run() {
        if (gameSettings.containsKey("challengeId")) {
          loadingShieldView.setVisibility(
              View.INVISIBLE);
        } else {
          loadingShieldView.hide();
        }
        // The background drawable is removed once the scene is ready.
        gameView.setBackgroundDrawable(null);
        setReady(true);
      }
    });
  }


  /** True when the scene is loaded and ready for input. */
  private volatile boolean ready = false;


  /**
   * ready is volatile because it is written on the main thread here and read in onTouch, so the
   * write is seen across threads.
   */
  public void setReady(boolean value) { ready = value; }

  /**
   * Attaches touch input, registers every accelerometer sensor at game rate and initialises
   * native, which stopGame released if the activity was stopped.
   */
  @Override public void onStart() {
    super.onStart();
    gameView.setOnTouchListener(this);

    final SensorManager mgr =
      (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    for (final Sensor sensor : mgr.getSensorList(Sensor.TYPE_ACCELEROMETER)) {
      Log.d("GameView", "Found: " + sensor.getName() + " ("
                + sensor.getType() + ")");
      if (Sensor.TYPE_ACCELEROMETER == sensor.getType()) {
        mgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
      }
    }

    AndroidApplication.getInstance().nativeInit();
  }

  /**
   * Last accelerometer values that were actually forwarded; onSensorChanged compares new readings
   * against them.
   */
  float lastX = 0, lastY = 0, lastZ = 0;

  @Override
  public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
  }

  /**
   * Static queue shared by the input producers and the pumpEvents consumer, with all access
   * synchronized on the list. Because it is static, it outlives a single activity instance within
   * the process.
   */
  private static LinkedList<Runnable> events = new LinkedList<Runnable>();
  /**
   * Runs queued events in arrival order while holding the lock, so producers wait until a pump
   * finishes. A throwing event is logged and the rest still run, and the list is cleared
   * afterwards.
   */
  public static void pumpEvents() {
    synchronized (events) {
      for (final Runnable event : events) {
        try {
          event.run();
        } catch (Throwable t) {
          Log.e("TTRGameActivity", "Error", t);
        }
      }
      events.clear();
    }
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    if (Sensor.TYPE_ACCELEROMETER == event.sensor.getType()) {
      final float ax = event.values[0];
      final float ay = event.values[1];
      final float az = event.values[2];
      // A reading is forwarded only if some axis moved more than 2 since the last forwarded one.
      // With a last reading of (0, 0, 9.8), a new (1.5, 0, 9.8) is skipped and (2.5, 0, 9.8) is
      // queued. Slow drift therefore builds up until it crosses the threshold.
      if (Math.abs(ax - lastX) > 2 || Math.abs(ay - lastY) > 2 ||
        Math.abs(az - lastZ) > 2) {
        final AndroidApplication app = AndroidApplication.getInstance();
        synchronized (events) {
          events.add(new Runnable() {
            public void run() {
              // The values are captured as finals, so the event sends this reading even though it
              // runs later in pumpEvents.
              app.nativeOnAcceleration(ax, ay, az);
            }
          });
        }
        lastX = ax;
        lastY = ay;
        lastZ = az;
      }
    }
  }

  @Override
  public boolean onTouch(View v, final MotionEvent event) {
    // Touches are dropped until ready() runs, and returning false leaves them unconsumed.
    if (!ready) {
      return false;
    }
    final int action = event.getAction();
    // The pointer index comes from the action bits. For ACTION_MOVE those bits are 0, so a move
    // reports the pointer at index 0.
    final int eventIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
    final int _action = action & MotionEvent.ACTION_MASK;
    final float xx = eventIndex >= 0 ? event.getX(eventIndex) : event.getX();
    final float yy = eventIndex >= 0 ? event.getY(eventIndex) : event.getY();

    // Maps the window to a 320-unit width, keeping the aspect ratio. In a 480x800 window,
    // newHeight is 320 * 800 / 480 = 533.3, and a touch at (240, 400) becomes (160, 266.7).
    float newHeight = 320.0f * windowHeight / windowWidth;
    final float x = 320.0f * xx / windowWidth;
    final float y = yy * newHeight/windowHeight;
    // Touches below 480 scaled units are ignored; in that 480x800 window, a touch at y = 760 maps
    // to 506.7 and is dropped.
    if (y > 480.0f) {
      return false;
    }
    // These locals shadow the accelerometer fields and equal x and y, so native receives the
    // current position twice.
    final float lastX = x;
    final float lastY = y;

    // The pointer id, unlike the index, stays the same for a finger across events, so native
    // tracks touches by id.
    final int eventId = event.getPointerId(eventIndex);

    final AndroidApplication app = AndroidApplication.getInstance();

    synchronized (events) {
      events.add(new Runnable() {
        public void run() {
          // The action is dispatched when pumpEvents runs, not now. A touch down also resets the
          // pause timer, on the pumping thread.
          switch (_action) {
          case MotionEvent.ACTION_DOWN:
          case MotionEvent.ACTION_POINTER_DOWN:
            Log.i("DEBUGGING", "Event ID Down: " + eventId);
            app.nativeOnTouchDown(eventId, x, y, lastX, lastY);
            clearPauseTimer();
            break;
          case MotionEvent.ACTION_MOVE:
            app.nativeOnTouchMove(eventId, x, y, lastX, lastY);
            break;
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_POINTER_UP:
            Log.i("DEBUGGING", "Event ID Up: " + eventId);
            app.nativeOnTouchUp(eventId, x, y, lastX, lastY);
            break;
          case MotionEvent.ACTION_CANCEL:
            app.nativeOnTouchCancel(eventId, x, y, lastX, lastY);
            break;
          }
        }
      });
    }
    // Accepted touches are consumed.
    return true;
  }

  private float windowWidth;
  private float windowHeight;

  @Override
  public void displayGameControls(boolean liveEnabled) {
    // Happens at most once until a countdown clears the flag: it pauses native and the view, then
    // opens the pause menu on the main thread.
    if (!areGameControlsVisible) {
      areGameControlsVisible = true;
      AndroidApplication.getInstance().nativePause();
      gameView.onPauseGame();
      handler.post(new Runnable() {
        public void run() {
          gameView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
          showDialog(1);
        }
      });
    }
  }

  @Override
  public void onGameEnd(final NSDictionary gameState) {
    Log.d("TTR", "onGameEnd: " + gameState.toString());

    // Calibration games store the first player's averageMargin as an automatic audio offset. Live
    // games open the room from roomInfo, if present, and all other games open the post-game view.
    // Every path ends in finish().
    final Runnable runnable = new Runnable() {
      public void run() {
        if (Boolean.TRUE.equals(gameSettings.get("isCalibration"))) {
          final Double averageMargin = ((NSDictionary) gameState
            .dictionaryForKey("game").arrayForKey("players").get(0))
            .doubleForKey("averageMargin");
          if (averageMargin != null) {
            // Seconds become whole milliseconds by truncation, so 0.0427 becomes 42.
            AudioCalibration.setAudioOffsetMS(
              AudioCalibration.AudioCalibrationMode.Automatic,
              (int) (averageMargin * 1000.0));
          }
          NSUserDefaults.standardUserDefaults().synchronize();
        } else {
          if (Boolean.TRUE.equals(gameSettings.get("liveEnabled"))) {
            if (gameSettings.containsKey("roomInfo")) {
              NSDictionary room_info =
                  (NSDictionary) gameSettings.get("roomInfo");
              RootViewController.getInstance().liveRoomView(room_info);
            }
          } else {
            RootViewController.getInstance().postGameView(
                gameState,
                gameSettings);
          }
        }
        finish();
      }
    };

    // While the outro is up, the work waits for Next, Send's completion or Cancel to call
    // continueAfterChallengeOutro.
    if (isChallengeOutroVisible) {
      postChallengeOutroRunnable = runnable;
    } else {
      runnable.run();
    }
  }

  @Override
  public void challengeOutro(
      final boolean didReachEnd,
      final boolean playerOneWins) {
    // The flag is set before the post, so an onGameEnd that arrives before the card appears is
    // still deferred.
    isChallengeOutroVisible = true;

    gameReachedEnd = didReachEnd;
    p1Wins = playerOneWins;
    gameView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    handler.post(new Runnable() {
      public void run() {
        showDialog(4);
      }
    });
  }

  @Override public void onRestart() {
    super.onRestart();
    // Resets firstTime so the onResume that follows this restart does not open the pause menu.
    firstTime = true;
    gamePaused = false;
    Log.d("=-=-=-=onRestart", "Game pause =" + gamePaused);
    clearPauseTimer();
  }

  @Override public void onResume() {
    super.onResume();
    // Registered here and unregistered in onPause, so the pair stays balanced across every resume
    // and pause.
    registerReceiver(m_batRec, new IntentFilter(
        Intent.ACTION_BATTERY_LOW));
    gamePaused = false;

    gameView.onResume();
    // The pause menu opens only when checkIdleTime has cleared firstTime since the last create or
    // restart, i.e. on a resume that was not preceded by a stop.
    if (!firstTime) {
      displayGameControls(true);
    }
  }

  @Override public void onPause() {
    super.onPause();

    // Must match the registration in onResume; Android throws for a receiver that is not
    // registered.
    unregisterReceiver(m_batRec);
    gamePaused = true;
    AndroidApplication.getInstance().audioPause();
    AndroidApplication.getInstance().nativePause();
    clearPauseTimer();
    // Leaves pauseTimer exactly gIdleTime ahead of pauseTimerStart, so once gamePaused is false
    // again, checkIdleTime reports idle until the timer is cleared.
    forcePause();
    Log.d("=-=-=-=onPause", "Game pause =" + gamePaused);
  }

  @Override public void onStop() {
    super.onStop();
    // Releases native state, which onStart re-initialises through nativeInit.
    stopGame();
  }

  /**
   * Stops the game: marks it paused and releases audio and native resources.
   */
  public void stopGame() {
    gamePaused = true;
    clearPauseTimer();
    AndroidApplication.getInstance().audioStop();
    // Paired with nativeInit in onStart.
    AndroidApplication.getInstance().nativeRelease();
    Log.d("=-=-=-=onStop", "Game pause =" + gamePaused);
  }

  /**
   * On a low-battery broadcast, releases audio and native state just as onStop does, without
   * finishing the activity.
   */
  public class GameActivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctxt, Intent _intent) {
      if(TTRGameActivity.this != null) {
        Log.i("DEBUGGING", "!!!!***** Low Battery *****!!!!");
        stopGame();
      }
    }
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back finishes the activity, which kills the process, instead of pausing the game.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      this.finish();
      return false;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  @Override
  public void noteGameProgress(final NSDictionary gameState) {
    // Forwards each progress update together with the settings of this game.
    TTRConnection.connection().noteGameProgress(gameSettings, gameState);
  }

  //-----------------------------------
  // Pause Timer Functions
  //-----------------------------------
  public void clearPauseTimer() {
    // Both timestamps are set to the same instant, so elapsed idle time restarts at zero.
    pauseTimer = pauseTimerStart = System.currentTimeMillis();
  }
  public void forcePause() {
    clearPauseTimer();
    // Pushes the timer to the threshold, so the stored difference equals gIdleTime exactly.
    pauseTimer += gIdleTime;
  }
  /**
   * Advances only pauseTimer while the game is not paused, so the difference becomes the time
   * since the last clear. Cleared at T and updated at T+16000, the difference is 16000, which
   * reaches the 15000 threshold.
   */
  public void updatePauseTimer() {
    if (!gamePaused) {
      pauseTimer = System.currentTimeMillis();
    }
  }
  public boolean isPaused() {
    return gamePaused;
  }
  /**
   * The first call after create or restart rebases both timestamps and returns false. Later calls
   * compare the stored difference without reading the clock, so they rely on updatePauseTimer or
   * forcePause to move pauseTimer. While paused, it always returns false.
   */
  public boolean checkIdleTime() {
      if (!gamePaused) {
        if (firstTime) {
          pauseTimer = System.currentTimeMillis();
          pauseTimerStart = pauseTimer;
          firstTime = false;
        } else {
          if ((pauseTimer - pauseTimerStart) >= gIdleTime) {
            return true;
          }
        }
      }
      return false;
   }

  /**
   * Raw System.currentTimeMillis-based timestamp, not an elapsed duration.
   */
  public long getPauseTimer() {
    return pauseTimer;
  }
}
