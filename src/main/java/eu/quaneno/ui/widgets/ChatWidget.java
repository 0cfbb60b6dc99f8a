/*
 * Runs a chat panel inside a parent fragment. withinOnCreateView posts message 0, whose handling
 * caches view references and then posts message 1 to build the message list and input listeners,
 * so every later step relies on those cached fields. The message list is driven by a ChatAdapter
 * that is also registered with the DataSet singleton. A text watcher decides whether the send
 * button is usable by checking the user id and DataSet.canChat, and sending enqueues a
 * McChatNewMessage task. The extend button moves the chat content between its own layout and the
 * parent fragment's root view.
 */
package eu.quaneno.ui.widgets;

import app.widgets.ChatClickListener;

import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import eu.quaneno.R;
import eu.quaneno.core.UserSettings;
import eu.quaneno.model.DataSet;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.chat.McChatNewMessage;
import eu.quaneno.tasks.ui.McUiWarning;
import eu.quaneno.tasks.user.McUserProposeRegistration;
import eu.quaneno.ui.MainActivity;
import eu.quaneno.ui.McFragment;
import eu.quaneno.ui.adapters.ChatAdapter;

public class ChatWidget extends McFragment {
    
    /**
     * Root view of the parent fragment, which receives chatContent while the panel is extended.
     */
    ConstraintLayout mainFragmentView;
    ConstraintLayout chatLayout;
    /**
     * The block that is moved back and forth between chatLayout and mainFragmentView; it has only
     * one parent at a time.
     */
    ConstraintLayout chatContent;
    Button buttonExtend;
    ImageButton buttonSend;
    RecyclerView chatRecyclerView;
    EditText inputNewMessage;
    
    /**
     * Both flags start false, so the panel begins collapsed and sending begins disabled until the
     * watcher enables it.
     */
    boolean isExtended;
    /**
     * Mirrors the send button's alpha. Only enableButtonSend and disableButtonSend set it, and
     * sendMessage and the text watcher read it instead of the view.
     */
    boolean isSendEnabled;
    
    
    /*--------------------------------------------------------+
     | Initialisation                                         |
     +--------------------------------------------------------*/
    @Override
    public int setLayout() {
        return R.layout.fragment_chat;
    }

    @Override
    public void withinOnCreateView() {
        // Starts the two-step setup in the handler callback; nothing is cached or wired until
        // message 0 is handled.
        bgHandler.sendEmptyMessage(0);
    }

    /*--------------------------------------------------------+
     | Initialisation                                      |
     +--------------------------------------------------------*/
    @Override
    public Handler.Callback setHandlerCallback() {
        return new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                // Message 0 must come before message 1, because the recycler view and listener
                // setup dereference the fields that cacheViewReferences fills; any other what
                // value throws.
                switch(msg.what) {
                    case 0: // cache view references on a background thread
                        cacheViewReferences();
                        fgHandler.sendEmptyMessage(1);
                        break;
                    case 1: // resume on foreground loop
                        initialiseRecyclerView();
                        initialiseUiListeners();
                        break;
                    default:
                        throw new IllegalStateException("Unexpected value: " + msg.what);
                }
                return false;
            }
        };
    }

    @Override
    public void cacheViewReferences() {
        // getParentFragment() and its getView() are dereferenced and cast here, so this widget
        // must sit in a parent fragment whose view already exists.
        mainFragmentView  = (ConstraintLayout) getParentFragment().getView();
        chatLayout        = (ConstraintLayout) getView(R.id.layout_nested_chat);
        chatContent       = (ConstraintLayout) getView(R.id.layout_chat_content);
        buttonExtend      = (Button)           getView(R.id.button_extend_chat);
        buttonSend        = (ImageButton)      getView(R.id.button_send_chat);
        chatRecyclerView  = (RecyclerView)     getView(R.id.view_chat_recycler       );
        inputNewMessage   = (EditText)         getView(R.id.input_new_message        );

    }
    
    private void initialiseUiListeners() {
        buttonExtend.setOnClickListener(new ChatClickListener(this, 0));
        buttonSend.setOnClickListener(new ChatClickListener(this, 1));
        // The button starts dimmed; the watcher below lights it once the text is long enough and
        // the user is allowed to chat.
        disableButtonSend();
        TextWatcher sendButtonWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Only a length of two or more can enable sending, and only zero disables it.
                // Typing "h" changes nothing, "hi" runs the checks while disabled, and deleting
                // back to "h" keeps the button lit. A user id of 0 clears the text and proposes
                // registration, and a user who cannot chat has the text cleared and gets a
                // warning. Clearing re-enters this method with an empty Editable, which changes
                // nothing because isSendEnabled is still false.
                if(s.length() >= 2) {
                    if(!isSendEnabled) {
                        if(UserSettings.getInstance().getUserId() == 0) {
                            s.clear();
                            Mc_Orchestrator.enqueue(new McUserProposeRegistration().setSalesArgument(getString(R.string.sales_argument_chat)));
                        }
                        else if(DataSet.getInstance().canChat()) {
                            enableButtonSend();
                        }
                        else {
                            s.clear();
                            Mc_Orchestrator.enqueue(new McUiWarning().setTitle(getString(R.string.toast_title_no_chat)).setMessage(getString(R.string.toast_message_no_chat)));
                        }
                    }
                }
                else if(s.length() == 0) {
                    if(isSendEnabled) disableButtonSend();
                }
            }
        };
        inputNewMessage.addTextChangedListener(sendButtonWatcher);
    }

    /*--------------------------------------------------------+
     | Initialisation / RecyclerView (Chat messages)          |
     +--------------------------------------------------------*/
    private void initialiseRecyclerView() {
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) chatRecyclerView.getItemAnimator();
        if(itemAnimator != null) itemAnimator.setSupportsChangeAnimations(false); // recycler view won't move on item change

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Stacking from the end anchors the list to the bottom, so a few messages sit next to the
        // input and the newest stays visible.
        layoutManager.setStackFromEnd(true);
        chatRecyclerView.setLayoutManager(layoutManager);

        ChatAdapter chatAdapter = new ChatAdapter(DataSet.getInstance());
        // The same adapter instance goes to DataSet and to the recycler view, so updates made
        // through DataSet reach the displayed list.
        DataSet.getInstance().setChatAdapter(chatAdapter);
        chatRecyclerView.setAdapter(chatAdapter);
        chatAdapter.setRecyclerView(chatRecyclerView);
    }

    /*--------------------------------------------------------+
     | UI listeners                                           |
     +--------------------------------------------------------*/
    private void sendMessage() {
        // A dimmed send button sends nothing; the input stays as typed.
        if(!isSendEnabled) return;
        // The text is read before the field is cleared. setText("") then fires the watcher with an
        // empty string, which dims the send button again.
        String content = inputNewMessage.getText().toString();
        inputNewMessage.setText("");
        {
            MainActivity mainActivity = (MainActivity) getActivity();
            // With no attached activity the keyboard step is skipped, but the message is still
            // enqueued.
            if(mainActivity != null) mainActivity.hideKeyboardAndClearFocus();
        }
        // Blocks an empty string. A single character can still be sent, because deleting down to
        // one character leaves the button enabled.
        if(content.length() > 0) Mc_Orchestrator.enqueue(new McChatNewMessage().setContent(content));
    }

    private void switchView() {
        // Toggles on isExtended, so the first click extends. Focus returns to the input only when
        // a message can be sent.
        if(isExtended) collapse();
        else extend();
        if(isSendEnabled) inputNewMessage.requestFocus();
    }
    
    private void collapse() {
        // The view is removed first, because Android refuses to add a view that still has a
        // parent.
        mainFragmentView.removeView(chatContent);
        chatLayout.addView(chatContent);
        isExtended = false;
        buttonExtend.setText("\u25B2");
        // After the move back into the small layout, this jumps to the last item so the newest
        // message stays in view.
        chatRecyclerView.scrollToPosition(chatRecyclerView.getAdapter().getItemCount()-1);
    }
    
    private void extend() {
        chatLayout.removeView(chatContent);
        mainFragmentView.addView(chatContent);
        isExtended = true;
        buttonExtend.setText("\u25BC");
    }

    private void disableButtonSend() {
        buttonSend.setAlpha(0.5f);
        isSendEnabled = false;
    }

    private void enableButtonSend() {
        buttonSend.setAlpha(1f);
        isSendEnabled = true;
    }
    
    /**
     * These static entry points let listener classes outside this one reach the private methods;
     * each one only forwards to the given instance.
     */
    public static void handleExtendClick(ChatWidget chatWidget, View view) {
        chatWidget.switchView();
    }

    public static void handleSendClick(ChatWidget chatWidget, View view) {
        chatWidget.sendMessage();
    }

    public static void setupRecyclerView(ChatWidget chatWidget) {
        chatWidget.initialiseRecyclerView();
    }

    public static void setupUiListeners(ChatWidget chatWidget) {
        chatWidget.initialiseUiListeners();
    }

    public static void disableSendFromWatcher(ChatWidget chatWidget) {
        chatWidget.disableButtonSend();
    }

    public static void enableSendFromWatcher(ChatWidget chatWidget) {
        chatWidget.enableButtonSend();
    }
}
