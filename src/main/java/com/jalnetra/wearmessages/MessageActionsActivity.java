/*
 * Shows one conversation message on the watch and offers a single delete action whose outcome goes
 * back to the caller. A caller starts it through showMessageActivity, which puts the message into
 * the intent under EXTRA_MESSAGE and waits for a result. onCreate reads the message back, builds
 * the form layout and passes the message to showDeleteMessage. Nothing is deleted here. With the
 * full version the activity finishes with RESULT_OK and the message in the result intent.
 * Otherwise the shop opens and the activity stays.
 */
package com.jalnetra.wearmessages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalnetra.marketing.InAppShop;
import com.jalnetra.util.IntentHelper;
import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.features.InstallStatus;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.views.ActivityActionDrawerItem;
import com.jalnetra.wearlibrary.wear.views.FormActivityLayout;
import com.jalnetra.wearlibrary.wear.views.FormTextView;
import com.jalnetra.wearmessages.MessagesApi.ConversationMessage;
import com.probelytics.runtime.ClassMetadata;
import com.probelytics.runtime.FieldMetadata;
import com.probelytics.runtime.MethodMetadata;
import com.probelytics.runtime.OnEnterToggle;
import com.probelytics.runtime.OnThrowToggle;
import com.probelytics.runtime.RT;

@ClassMetadata(clazz = 1610413775079367104L, user = true, container = 1610413775079367104L)
public class MessageActionsActivity extends WearActivityBase
{
   /**
    * Form container created in onCreate; showDeleteMessage appends its text view to it, so it must
    * exist before that call.
    */
   @FieldMetadata(field = -810533053227127125L)
   private FormActivityLayout layout;
   /**
    * Message read back from the launch intent in onCreate and shown by showDeleteMessage.
    */
   @FieldMetadata(field = 2607983466230117824L)
   private ConversationMessage message;


   @MethodMetadata(method = -2761956474073289312L)
   public MessageActionsActivity()
   {
   }



   /**
    * Uses startActivityForResult, so the caller's onActivityResult receives requestCode unchanged,
    * plus RESULT_OK and the message once deletion is confirmed.
    */
   @MethodMetadata(method = 416864596647659088L)
   public static void showMessageActivity(Activity activity, int requestCode, ConversationMessage message)
   {
      Intent intent = new Intent(activity, MessageActionsActivity.class);
      IntentHelper.putExtra(intent, EXTRA_MESSAGE, message);
      activity.startActivityForResult(intent, requestCode);
   }


   @FieldMetadata(field = -1073674308881014485L)
   private static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";


   @MethodMetadata(method = 1335647771102843649L)
   @Override
   protected void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Reads the object stored by showMessageActivity under the same key; the cast relies on that
      // call having stored a ConversationMessage there.
      message = (ConversationMessage) IntentHelper.getObject(getIntent(), EXTRA_MESSAGE);

      layout = new FormActivityLayout(this);

      setContentView(layout);

      // Runs after the layout is created and set as content, because the method appends its text
      // view to layout.
      showDeleteMessage(message);

      InstallStatus.showToast(this);
   }


   @MethodMetadata(method = -5485581368633450124L)
   private void showDeleteMessage(final ConversationMessage message)
   {
      // Clears existing drawer actions first, so calling this again does not add a second delete
      // action.
      getDrawer().clearActions();

      FormTextView.LinkHandler linkHandler = new FormTextView.LinkHandler()
      {

         @MethodMetadata(method = -4930716735663482736L)
         @Override
         public boolean onInterceptLink(String linkUrl)
         {
            return false;
         }
      };

      FormTextView textView = new FormTextView(this);
      layout.appendView(textView);
      textView.setHyperText(MessageToString.getHyperText(this, message), linkHandler);

      getDrawer().peekActionMenu();

      getDrawer().addAction().setDelayedAction(R.drawable.action_delete, R.string.delete, R.string.deleting, new ActivityActionDrawerItem.OnActionListener()
      {

         @MethodMetadata(method = -3087254796437030440L)
         @Override
         public void onClick()
         {
            // Free-version users get the shop, tagged "delete_message"; no result is set and the
            // activity stays open.
            if (!LicenseState.isFullVersion(MessageActionsActivity.this))
            {
               InAppShop.getInstance().showShop(MessageActionsActivity.this, "delete_message");
            }
            else
            {
               // Puts the message back into the launch intent and returns that same intent as the
               // result, so the caller finds it under the key it used.
               IntentHelper.putExtra(getIntent(), EXTRA_MESSAGE, message);

               setResult(RESULT_OK, getIntent());
               finish();
            }
         }



         @MethodMetadata(method = -2690369523597152899L)
         @Override
         public boolean onInterceptDelay()
         {
            return false;
         }
      });
   }
   @OnThrowToggle private static boolean $ON_THROW_TOGGLE;
   @OnEnterToggle private static boolean $ON_ENTER_TOGGLE;
   static {
      RT.onClassInit(MessageActionsActivity.class);
   }
}
