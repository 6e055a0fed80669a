import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

final class HelpScreen extends List implements CommandListener {

    private static final String[] sectionTitles = {"游戏简介", "游戏规则", "操作方法", "关于"};
    /**
     * Indexed the same way as sectionTitles, so one list position picks both the title and the
     * text.
     */
    static final String[] sectionBodies = new String[4];
    private final Form detailForm = new Form(null);

    HelpScreen() {
        super("游戏说明", Choice.IMPLICIT, sectionTitles, null);
        addCommand(new Command("返回", Command.BACK, 2));
        setCommandListener(this);

        // A placeholder so that set(0, ...) in commandAction has an item at index 0 to replace.
        // Without it, set would throw.
        detailForm.append("");
        detailForm.addCommand(new Command("返回", Command.BACK, 2));
        detailForm.setCommandListener(this);
    }

    /**
     * One listener serves both the list and the detail form. BACK on the list goes to
     * GameMidlet.instance.menu, and BACK on the form returns to this list.
     */
    public void commandAction(Command c, Displayable s) {
        // 透过 StringItem 来显示文字
        if (c == List.SELECT_COMMAND) {
            detailForm.setTitle(sectionTitles[getSelectedIndex()]);
            detailForm.set(0, new StringItem(null, sectionBodies[getSelectedIndex()]));
            GameMidlet.display.setCurrent(detailForm);
        }
        else if (s instanceof List)
            GameMidlet.display.setCurrent(GameMidlet.instance.menu);
            // 游戏说明
        else
            GameMidlet.display.setCurrent(this);
    }

}
