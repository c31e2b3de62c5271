/*
 * Preloads the app's short sound effects into a SoundPool and plays them by integer key, scaled to
 * the current music-stream volume unless mute is set. initSounds maps each key to the sample ID
 * returned by SoundPool.load. Negative constants name the interface sounds, raw resource IDs plus
 * 0 name the mouth sounds, and a run of negative keys from -HOLA downward holds the greetings.
 * holaCount advances while the greetings load, and playSaludo relies on its final value to choose
 * among them.
 */
package ar.com.ixreza.bananadressup.library;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseArray;

import java.util.Random;

public final class SoundManager {
	
	/**
	 * Interface-sound keys are negative, so they cannot clash with the positive raw resource IDs
	 * used for mouth sounds, and they stay above -HOLA, clear of the greeting keys.
	 */
	public static final int BANANA = -12;
	public static final int NEXT_PICKER = -10;
	public static final int PREVIOUS_PICKER = -11;
	/**
	 * HOLA is both the magnitude of the first greeting key and the starting value of holaCount.
	 */
	public static final int HOLA = 20;
	public static final int RANDOM = -13;
	public static final int CLEAR = -14;
	public static final int CAMERA_SHUTTER = -15;

	private SparseArray<Integer> soundMap; 
	private SoundPool soundPool;
	private Context context;
    public boolean mute = false;
    private Random random=new Random();
    /**
     * Ends at HOLA plus the number of greetings loaded; playSaludo uses the difference as the
     * count to pick from.
     */
    private int holaCount=HOLA;
	
	public SoundManager(Context theContext) {
		context = theContext;
		
		initSounds();
	}
	
	private void initSounds() {
		// At most four samples sound at once; starting another makes SoundPool stop an existing
		// stream.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);

		soundMap = new SparseArray<Integer>();
		         
	    soundMap.append(NEXT_PICKER, soundPool.load(context, R.raw.ahah, 1));
	    soundMap.append(PREVIOUS_PICKER, soundPool.load(context, R.raw.wiii, 1));
	    soundMap.append(BANANA, soundPool.load(context, R.raw.banana_geru, 1));
	    soundMap.append(RANDOM, soundPool.load(context, R.raw.licuadora, 1));
	    soundMap.append(CLEAR, soundPool.load(context, R.raw.borrar, 1));
	    soundMap.append(CAMERA_SHUTTER, soundPool.load(context, R.raw.camera_shutter, 1));
	    // Key 0 also plays boca1, so playBoca(0) works alongside the resource-ID keys.
	    soundMap.append(0, soundPool.load(context, R.raw.boca1, 1));	    
	    soundMap.append(R.raw.boca1, soundPool.load(context, R.raw.boca1, 1));
	    soundMap.append(R.raw.boca2, soundPool.load(context, R.raw.boca2, 1));
	    soundMap.append(R.raw.boca3, soundPool.load(context, R.raw.boca3, 1));
	    soundMap.append(R.raw.boca4, soundPool.load(context, R.raw.boca4, 1));
	    soundMap.append(R.raw.boca5, soundPool.load(context, R.raw.boca5, 1));
	    soundMap.append(R.raw.boca6, soundPool.load(context, R.raw.boca6, 1));
	    soundMap.append(R.raw.boca7, soundPool.load(context, R.raw.boca7, 1));
	    soundMap.append(R.raw.boca8, soundPool.load(context, R.raw.boca8, 1));
	    soundMap.append(R.raw.boca9, soundPool.load(context, R.raw.boca9, 1));
	    soundMap.append(R.raw.boca10, soundPool.load(context, R.raw.boca10, 1));
	    soundMap.append(R.raw.boca11, soundPool.load(context, R.raw.boca11, 1));
	    soundMap.append(R.raw.boca12, soundPool.load(context, R.raw.boca12, 1));
	    soundMap.append(R.raw.boca13, soundPool.load(context, R.raw.boca13, 1));
	    soundMap.append(R.raw.fiufiu, soundPool.load(context, R.raw.fiufiu, 1));
	    soundMap.append(R.raw.bocamarge, soundPool.load(context, R.raw.bocamarge, 1));
	    soundMap.append(R.raw.bocasonriente, soundPool.load(context, R.raw.bocasonriente, 1));
	    soundMap.append(R.raw.sindiente, soundPool.load(context, R.raw.sindiente, 1));
	    soundMap.append(R.raw.colmillos, soundPool.load(context, R.raw.colmillos, 1));
	    // Greetings are stored under negative keys starting at -HOLA
	    soundMap.append((holaCount++) * -1, soundPool.load(context, R.raw.hola, 1));
	    soundMap.append((holaCount++) * -1, soundPool.load(context, R.raw.hola2, 1));
	    soundMap.append((holaCount++) * -1, soundPool.load(context, R.raw.hi, 1));
	    soundMap.append((holaCount++) * -1, soundPool.load(context, R.raw.alo, 1));
	    soundMap.append((holaCount++) * -1, soundPool.load(context, R.raw.nijao, 1));
	    soundMap.append((holaCount++) * -1, soundPool.load(context, R.raw.conichiwa, 1));
	    soundMap.append((holaCount++) * -1, soundPool.load(context, R.raw.aniawaseo, 1));
	}
	
	/**
	 * Volume is the music stream's current level over its maximum, e.g. 5 of 15 gives 0.33 on both
	 * channels, with priority 1, no loop and normal rate. sound must be one of the keys registered
	 * in initSounds. SoundPool loads asynchronously, so a sample requested before its load
	 * finishes may not play.
	 */
	public void playSound(int sound) {
		if (!mute) {
			AudioManager mgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
			float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float volume = streamVolumeCurrent / streamVolumeMax;
	  
			soundPool.play(soundMap.get(sound), volume, volume, 1, 0, 1f);
		}
	}
	
	public void playBanana() {
		playSound(BANANA);
	}
	public void playClear() {
		playSound(CLEAR);
	}
	public void playRandom() {
		playSound(RANDOM);
	}
	public void playCameraShutter() {
		playSound(CAMERA_SHUTTER);
	}
	
	/**
	 * position is used directly as the key, so it must be 0 or one of the mouth-sound raw resource
	 * IDs.
	 */
	public void playBoca(int position) {
		playSound(position);
	}
	
	public void playSaludo() {
		// With holaCount at 27, nextInt(7) yields 0 to 6; adding 20 gives 20 to 26, negated to a
		// greeting key from -20 to -26.
		playSound(-1*(random.nextInt(holaCount-HOLA)+HOLA));
	}
}
