/*
 * Builds the About screen inside the shared ActivityController frame. The controller supplies the
 * content view, a back-style home button and the title, and the about layout is inflated into its
 * container. The version label is filled from the app's package info. Tapping the contact label
 * opens a dialog whose two buttons start either the phone dialer or an email chooser.
 */
package com.sollavia.sleep.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.sollavia.sleep.ActivityController;
import com.sollavia.sleep.R;

/**
 * Shows the app version and the contact options.
 */
public class AboutActivity extends AppCompatActivity
{
    /**
     * Created in onCreate and used for the whole life of the activity; its anonymous subclass
     * sends home button taps to the normal back behaviour.
     */
    private ActivityController mController;

    //------------------------------ AppCompatActivity implementation ------------------------------//

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mController = new ActivityController(this)
        {
            @Override
            protected void onHomeButtonClicked(View view)
            {
                // Treating the home button as back closes this screen the same way the system back
                // key does.
                AboutActivity.this.onBackPressed();
            }
        };

        setContentView(mController.getContentView());
        mController.setHomeButtonType(ActivityController.HomeButtonType.BACK);
        mController.setTitleText(getTitle().toString());

        LayoutInflater inflater = LayoutInflater.from(this);

        // Passing the container with attachToRoot false applies its layout params to the inflated
        // view, so the view has to be added explicitly on the next line.
        View view = inflater.inflate(R.layout.activity_about, mController.getContainer(), false);
        mController.getContainer().addView(view);

        TextView tvVersion = view.findViewById(R.id.tvVersion);
        TextView tvContact = view.findViewById(R.id.tvContact);

        try
        {
            // Flag 0 requests no extra package details, since only versionName is read. If the
            // lookup throws, the stack trace is printed and the version label keeps the text from
            // its layout.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // msg_version is a format string that takes the version name as its single argument.
            tvVersion.setText(getString(R.string.msg_version, versionName));
        }
        catch(PackageManager.NameNotFoundException ex)
        {
            ex.printStackTrace();
        }

        tvContact.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new AlertDialog.Builder(AboutActivity.this)
                        .setMessage(R.string.msg_contact_option)
                        .setNegativeButton(R.string.msg_phone, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // ACTION_DIAL only opens the dialer with the number filled in, and
                                // the user still places the call.
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+15550100000"));
                                startActivity(intent);
                            }
                        })
                        .setPositiveButton(R.string.msg_email, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@company.example"));
                                // ACTION_SENDTO with a mailto URI limits the targets to email
                                // handlers, and the chooser asks the user to pick one each time
                                // instead of using a default.
                                startActivity(Intent.createChooser(intent, getString(R.string.msg_send_message_using)));
                            }
                        })
                        .show();
            }
        });
    }
}
