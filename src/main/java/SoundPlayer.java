/*
 * Wraps one sound clip per instance and keeps shared state: current is the clip last started, and
 * playingSound follows listener callbacks. GameScreen calls playIfIdle each frame, so current
 * restarts whenever nothing is playing, until stopCurrent clears it. volume applies to every clip,
 * and 0 or less mutes.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

public final class SoundPlayer implements SoundListener {
    public static SoundPlayer current;
    private static Sound playingSound;
    public static int volume;

    private Sound sound;

    static {
        current = null;
        playingSound = null;
        volume = 255;
    }

    public SoundPlayer(SpriteSheet res){
        try{
            // Reads one frame of the sheet as sound data. Any failure leaves sound null, and play
            // then does nothing.
            byte[] buffer = new byte[res.getFrameSize()];
            res.getStream().readFully(buffer);
            sound = new Sound(buffer, 1);
            sound.setSoundListener(this);
        } catch(Exception e){
            sound = null;
        }
    }

    public static void playIfIdle(){
        if(current != null && playingSound == null)
            current.play();
    }

    public static void stopCurrent(){
        if(playingSound == null)
            return;
        if(playingSound.getState() == 0) //playing
        {
            try{
                // Clearing current keeps playIfIdle from restarting the clip.
                current = null;
                playingSound.stop();
            }catch(Exception e){ 
                playingSound = null;
            }
        }
    }

    private boolean prepare(){
        if(sound == null)
            return false;
        if(volume > 255)
            volume = 255;
        if(volume <= 0)
            return false;
        // Any playing clip is stopped before this one starts.
        stopCurrent();
        sound.setGain(volume);
        return true;
    }

    public final void play(){
        if(!prepare())
            return;
        try{
            current = this;
            sound.play(0);
        } catch(Exception e){ }
    }

    public final void soundStateChanged(Sound sound, int state){
        switch(state)
        {
            case 0: //playing
                playingSound = sound;
                break;
            case 1: // stopped
                playingSound = null;
                break;
            default:
                break;
        }
    }
}
