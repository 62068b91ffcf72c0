/*
 * Handles app2-call URIs that put the device into call audio mode and switch between earpiece and
 * speaker. The first audio/start saves the audio mode and speaker state, and stop restores them
 * once, so repeated starts or stops are harmless. Speaker commands are ignored unless a call is
 * active.
 */
package com.raltalio.support;

import android.app.Activity;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

final class CallAudio {
  private final AudioManager audio;
  private boolean active;
  private int previousMode;
  private boolean previousSpeaker;

  CallAudio(Activity activity) {
    audio = activity.getSystemService(AudioManager.class);
  }

  boolean handle(Uri target) {
    if (!"app2-call".equals(target.getScheme())) return false;
    try {
      String action = target.getHost() + target.getPath();
      if ("audio/start".equals(action)) {
        if (!active) {
          previousMode = audio.getMode();
          previousSpeaker = audio.isSpeakerphoneOn();
          active = true;
        }
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        speaker(false);
      } else if ("audio/stop".equals(action)) {
        stop();
      } else if ("speaker/on".equals(action) && active) {
        speaker(true);
      } else if ("speaker/off".equals(action) && active) {
        speaker(false);
      }
    } catch (RuntimeException ignored) {
      // If the audio service throws, call audio is ended and the saved state is restored.
      stop();
    }
    return true;
  }

  private void speaker(boolean enabled) {
    // On Android 12 and later, the first matching built-in device is chosen; if none is found,
    // routing is cleared.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      int type = enabled ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
      for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
        if (device.getType() == type) {
          audio.setCommunicationDevice(device);
          return;
        }
      }
      audio.clearCommunicationDevice();
    } else {
      audio.setSpeakerphoneOn(enabled);
    }
  }

  boolean isActive() { return active; }

  void stop() {
    if (!active) return;
    active = false;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        audio.clearCommunicationDevice();
      } else {
        audio.setSpeakerphoneOn(previousSpeaker);
      }
      audio.setMode(previousMode);
    } catch (RuntimeException ignored) {
    }
  }
}
