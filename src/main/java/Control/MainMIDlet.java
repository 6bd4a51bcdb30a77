/*
 * Entry point that shows a GameCanvas as soon as it is built and later collects a player name for
 * the score table. initUi builds the name form and its OK command. commandAction records the name
 * with GameCanvas.score, drops the form objects and returns the display to the canvas at its menu.
 * openWebsite asks the platform to open a fixed address and prints any failure.
 */
package Control;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet implements CommandListener {

    Display display;

    private GameCanvas world;
    private TextField nameField;
    Form form;
    private Command okCommand;
    private Alert alert;

    public MainMIDlet() {
        world = new GameCanvas(this);
        display = Display.getDisplay(this);
        display.setCurrent(world);
    }

    protected void destroyApp(boolean unconditional) {
    }

    protected void pauseApp() {
    }

    public final void initUi() {
        form = new Form("");
        // The field accepts at most 3 characters.
        nameField = new TextField("请输入名称: ", "", 3, TextField.ANY);
        alert = new Alert("提示: ", "", null, AlertType.ERROR);
        alert.setTimeout(1000);
        form.append(nameField);
        okCommand = new Command("确定", Command.SCREEN, 1);
        form.addCommand(okCommand);
        form.setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            // An empty name only puts a default into the field and keeps the form up, so a second
            // press of OK submits it.
            if (nameField.getString().equals("")) {
                nameField.setString("玩家");
            } else {
                world.insertScore(nameField.getString(), GameCanvas.score);
                // After these are cleared, initUi must run again before the form can be used.
                form = null;
                nameField = null;
                alert = null;
                okCommand = null;
                System.gc();
                Display.getDisplay(this).setCurrent(world);
                world.returnToMenu();
                world.visible = 1;
            }
        }
    }

    protected void startApp() {
    }

    public final void openWebsite() {
        try {
            platformRequest("http://portal.example/go/games");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
