package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.Sequence;

import org.junit.Test;

/** Job 18: each state plays its track, and volume changes reach the player's VolumeControl. */
public class MusicTest {
    /** The tracks differ in length: kg 144 ticks, demo1 384, demo2 192, demo3 240. */
    private static long track() throws Exception {
        Player player = (Player) get(canvas(), "player");
        waitFor("a started track", 5000, () -> player.getState() == Player.STARTED);
        return ((Sequence) get(player, "sequence")).getTickLength();
    }

    @Test
    public void eachStatePlaysItsTrackAndVolumeReachesThePlayer() throws Exception {
        toTitle(LEFT_SOFT);
        assertEquals(192, track());
        press(KEY5);
        waitForState(3);
        assertEquals(192, track());
        // The emulator's own VolumeControl keeps no level, so the running track is wrapped to
        // record what the game sets through it.
        Player track = (Player) get(canvas(), "player");
        int[] level = {-1};
        VolumeControl volume = (VolumeControl) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{VolumeControl.class},
            (p, m, a) -> m.getName().equals("setLevel") ? level[0] = (Integer) a[0] : 0);
        set(canvas(), "player", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Player.class},
            (p, m, a) -> m.getName().equals("getControl") ? volume : m.invoke(track, a)));
        press(KEY8);
        press(KEY8);
        press(KEY5);
        press(KEY6);
        assertEquals(80, level[0]);
        press(KEY4);
        press(KEY4);
        assertEquals(40, level[0]);
        press(RIGHT_SOFT);
        press(KEY2);
        press(KEY2);
        toChapterSelect();
        assertEquals(240, track());
        press(KEY5);
        press(RIGHT_SOFT);
        waitForState(14);
        assertEquals(240, track());
        skipStory();
        skipIntro();
        assertEquals(384, track());
    }
}
