/*
 * Shows a three-button review prompt and passes the user's choice to native code.
 * showReviewRequest builds and shows the dialog on the activity's UI thread. Every button and
 * cancel handler hands its native call to the GLSurfaceView's render thread through queueEvent, so
 * the native methods are only called on that thread. Accepting reports both pressedYes and
 * pressedDontAsk, and cancelling is reported the same way as remind-me-later.
 */
package com.zf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

public class ZReviewRequest
{
    private Activity activity;
    private GLSurfaceView view;

    /**
     * Implemented in native code and invoked only from runnables queued on the GL thread below.
     */
    private native void pressedYes();
    private native void pressedRemindMeLater();
    private native void pressedDontAsk();

    public ZReviewRequest(Activity activity, GLSurfaceView view)
    {
        this.activity = activity;
        this.view = view;
    }

    /**
     * May be called from any thread. The five strings are captured by the UI-thread runnable and
     * used as the title, message and button labels.
     */
    public void showReviewRequest(String title, String text,String remindMeLater,String yes,String dontAsk)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder alertDialog = ZActivities.newAlertDialogBuilder(activity);
                alertDialog.setTitle(title);
                alertDialog.setMessage(text);
                alertDialog.setPositiveButton(yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        view.queueEvent(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                pressedYes();
                                // A yes also reports don't-ask, so the native side gets both
                                // events, in this order.
                                pressedDontAsk();
                            }
                        });
                    }
                });
                alertDialog.setNeutralButton(remindMeLater,new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        view.queueEvent(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                pressedRemindMeLater();
                            }
                        });

                    }
                });
                alertDialog.setNegativeButton(dontAsk, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        view.queueEvent(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                pressedDontAsk();
                            }
                        });
                    }
                });
                // A cancel, such as a back press, does not click any button, so it is mapped here
                // to remind-me-later.
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        view.queueEvent(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                pressedRemindMeLater();
                            }
                        });
                    }
                });


                Dialog dialog = alertDialog.create();
                // The size check needs the laid-out dialog, so it runs once the dialog is shown
                // and the decor view and button have real sizes.
                dialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(DialogInterface dialogInterface)
                    {
                        // Widen the dialog if the positive button does not fit
                        AlertDialog dialog = (AlertDialog)dialogInterface;
                        View alertDialogView = dialog.getWindow().getDecorView();
                        int alertDialogWidth = alertDialogView.getWidth();
                        View positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        // The needed width is the positive button's right edge plus its right
                        // padding, plus the decor's left and right padding. For example, 600 + 16
                        // + 24 + 24 gives 664, so a 640-wide decor is set to 664 wide while its
                        // height still wraps its content.
                        int requiredWidth = positiveButton.getRight() + positiveButton.getPaddingRight()
                            + alertDialogView.getPaddingLeft() + alertDialogView.getPaddingRight();
                        if (alertDialogWidth < requiredWidth)
                        {
                            dialog.getWindow().setLayout(requiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                    }
                });
                dialog.show();
            }
        });

    }
}
