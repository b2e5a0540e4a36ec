/*
 * Sends a dialog click, with its dialog and button index, to the StallWatcher handler picked by
 * the kind given at construction: onWaitClicked for 0 and onOtherChoiceClicked for anything else.
 */
package local.glue5;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final byte kind;
    public final Glue5Activity.StallWatcher owner;

    public DialogClickListener(Glue5Activity.StallWatcher owner, byte kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0 -> Glue5Activity.StallWatcher.onWaitClicked(owner, dialog, which);
            default -> Glue5Activity.StallWatcher.onOtherChoiceClicked(owner, dialog, which);
        }
    }
}
