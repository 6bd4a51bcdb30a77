package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletStartsOnItsFirstScreen() throws Exception {
        Phone.start();
        assertEquals(0, Phone.state());
    }
}
