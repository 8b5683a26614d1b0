/*
 * Shows a warning about deleting the account, asks for confirmation in a popup, and then asks
 * GroupsViewModel to delete the account. The click handler only sends the request. The outcome
 * comes back through groupObserver, which onCreate subscribes to, so that subscription exists
 * before any confirm tap. When a result has rc equal to 0, the stored user fields, the security
 * token and the group cache are cleared and the user is sent to GroupWelcome. Any other result
 * only shows its message.
 */
package com.mirivex.groupchat.ui.activities.user

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.mirivex.groupchat.mvp.DataManager
import com.mirivex.groupchat.mvp.database.GroupDB
import com.mirivex.groupchat.mvvm.viewmodel.GroupsViewModel
import com.mirivex.groupchat.security.FeedSecurity
import com.mirivex.groupchat.ui.activities.group.GroupWelcome
import com.mirivex.groupchat.utilities.Constants
import com.talredex.Mirivex.ApplicationController.ApplicationController
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity
import com.talredex.Mirivex.R

class DeleteAccountActivity : BaseFrameActivity(),View.OnClickListener{
    /**
     * Created in onCreate through ViewModelProvider with this activity as owner, so the delete
     * request in onClick and the result observer use the same instance.
     */
    lateinit var groupsViewModel: GroupsViewModel
    private lateinit var deleteDescription : TextView
    private lateinit var deleteAccount : TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentPane(R.layout.activity_delete_account)

        groupsViewModel = ViewModelProvider(this).get(GroupsViewModel::class.java)

        setActivityTitle(intent.getStringExtra("title"))

        deleteDescription = findViewById(R.id.delete_description)
        deleteAccount    = findViewById(R.id.delete_account)
        // The span offsets below are character indices into this exact string: 48 to 50 covers
        // "NO" and 113 to 132 covers "PERMANENTLY DELETED", so any change to the wording must move
        // them too.
        var text = SpannableString("Are you sure? By deleting your account you will NO longer be able to log in and your account information will be PERMANENTLY DELETED and cannot be restored.")
        text.setSpan(StyleSpan(Typeface.BOLD_ITALIC), 48, 50, 0)
        text.setSpan(StyleSpan(Typeface.BOLD_ITALIC), 113, 132, 0)
        deleteDescription.setText(text)

        deleteAccount.setOnClickListener(this);

     // Registered with this activity as lifecycle owner, so updates arrive only while it is
     // active. An rc of 0 is treated as success, and rm is the message shown in either case.
     groupsViewModel.groupObserver.observe(this,{
         if(it != null && it.rc == 0) {
             showSnackBar(it.rm);
             // Account deleted: clear the stored session and return to the welcome screen
             Constants.GroupUID = null
             DataManager.getInstance().setString("key_uid",null)
             DataManager.getInstance().setString("key_first_name",null)
             DataManager.getInstance().setString("key_last_name",null)
             DataManager.getInstance().setString("key_user_role",null)
             DataManager.getInstance().setString("key_email",null)
             ApplicationController.securityToken = null
             // The local group cache is dropped along with the session values, so data from the
             // deleted account is not read from it afterwards.
             GroupDB.getInstance().clearGroupCache()
             val intent = Intent(this,
                 GroupWelcome::class.java)
             startActivity(intent)
             // finish removes this screen from the back stack, so going back from GroupWelcome
             // does not return here.
             finish()
         }else{
             // Any other result, including a null value, only shows its message and leaves the
             // session untouched.
             showSnackBar(it?.rm)
         }

     })

    }

    override fun onClick(view: View?) {
        if(view?.id == R.id.delete_account){

            // The popup reuses the subscribe-success layout. Its two action labels and its message
            // are overwritten below to turn it into a Cancel/Confirm dialog.
            val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val popupView = layoutInflater.inflate(R.layout.layout_custom_subscribe_success, null)
            // Sized to match its parent so it covers the screen. The delete button serves only as
            // the anchor view for showAtLocation.
            var popupWin = PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
            popupWin.showAtLocation(deleteAccount, Gravity.CENTER, 0, 0)
            var subscribe_success = popupView.findViewById<LinearLayout>(R.id.subscribe_success)
            var tv_subscribe_success = popupView.findViewById<TextView>(R.id.tv_subscribe_success);
            var tv_subscribe_view_events = popupView.findViewById<TextView>(R.id.tv_subscribe_view_events);
            var tv_subscribe_done = popupView.findViewById<TextView>(R.id.tv_subscribe_done);
            tv_subscribe_view_events.setText("Cancel");
            tv_subscribe_done.setText("Confirm");
            subscribe_success.setBackground(ContextCompat.getDrawable(context, R.drawable.corner_rounded_subscribe))
            tv_subscribe_success.setText("Please confirm you want to Permanently Delete your account.")

            tv_subscribe_view_events.setOnClickListener{
                popupWin.dismiss()
            }
            tv_subscribe_done.setOnClickListener{
                popupWin.dismiss()

                // The request starts from defaultParams and adds the current group uid and a token
                // from FeedSecurity. Its result is handled by the observer set up in onCreate.
                var params = defaultParams

                params["uid"] = Constants.GroupUID
                params["token"] = FeedSecurity.getToken()

                groupsViewModel.deleteAccount(this,params)

            }


        }
    }
}
