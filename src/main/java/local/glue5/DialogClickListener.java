package local.glue5;

import android.content.DialogInterface;

/**
 * One listener serves two dialog buttons. Kind 0 calls onWaitClicked, and any other kind calls
 * onOtherChoiceClicked.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final byte kind;
    public final Glue5Activity$3 owner;

    public DialogClickListener(Glue5Activity$3 owner, byte kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Glue5Activity$3 activity = owner;
        switch (kind) {
            case 0 -> Glue5Activity$3.onWaitClicked(activity, dialog, which);
            default -> Glue5Activity$3.onOtherChoiceClicked(activity, dialog, which);
        }
    }
}
