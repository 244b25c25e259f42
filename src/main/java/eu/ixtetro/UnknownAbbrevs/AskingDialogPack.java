package eu.ixtetro.UnknownAbbrevs;

/**
 * What the asking popup currently shows, kept in UnknownAbbrevsStorage.askingDialogPack while the
 * popup is open.
 */
public class AskingDialogPack {
    /**
     * -1 marks a pack that has not been given a mode yet.
     */
    private int dialogMode = -1;
    private String abbrev = null;
    /**
     * Both texts stay null until set, so readers must handle null.
     */
    private String answer = null;

    public AskingDialogPack() {
    }

    /**
     * One of AskingDialog.ABBREV_MODE (1), ANSWER_MODE (2) or NOTIFY_MODE (3); -1 until set.
     */
    public int getDialogMode() {
        return dialogMode;
    }

    public void setDialogMode(int dialogMode) {
        this.dialogMode = dialogMode;
    }

    /**
     * The abbreviation shown, or null.
     */
    public String getAbbrev() {
        return abbrev;
    }

    public void setAbbrev(String abbrev) {
        this.abbrev = abbrev;
    }

    /**
     * The answer shown in ANSWER_MODE, or null.
     */
    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
