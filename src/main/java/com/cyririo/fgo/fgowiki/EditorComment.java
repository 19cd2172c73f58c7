/*
 * Runs a comment input panel inside a given container view: a text editor with an emoji pager, up
 * to four photo slots, a grid of user photos, an upload panel and an optional voice recording.
 * init() must run before any other method, because it binds every view and click handler; until
 * then all view fields are null. The emoji panel, the photo panel and the soft keyboard replace
 * one another, and the isEmojiShow and isPhotoShow flags record the two panels' toggle state. A
 * send click calls sending() and hands the text, the @ list and the joined image list to
 * OnSendListener. The caller then calls finish() or abort() to bring the send button back.
 */
package com.cyririo.fgo.fgowiki;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EditorComment implements View.OnClickListener {
    private View container;

    private Activity activity;

    private Fragment fragment;

    /**
     * Emoji panel visibility as seen by showOrHideFace; hideFace and showFace keep it in step with
     * the view.
     */
    private boolean isEmojiShow = false;

    private boolean isPhotoShow = false;

    /**
     * Set once the user photo grid has an adapter; finish() clears it so the next initPhoto builds
     * a new one.
     */
    private boolean lvInited = false;

    /**
     * Single-line height of the editor container, taken from its layout params on the first text
     * change; 0 means not captured yet.
     */
    private int lineHeight;

    private ProgressBar spinner;

    /**
     * Upper limit for the container height, in pixels, used by setAutoHeight.
     */
    private final int EDITOR_MAXHEIGHT = 500;

    public AtEditText editor;

    public ViewPager mEmojiViewPager;

    private LinearLayout mPointContain;

    private LinearLayout photoContainer;

    private LinearLayout userContainer;

    private LinearLayout uploadContainer;

    private GridView userPhotos;

    private RelativeLayout mEmojiContain;

    private ImageView btnEmoji;

    private ImageView btnPlay;

    private ImageView btnSend;

    private ImageView btnAdd;

    private ImageView btnRecord;

    private TextView btnUpload;

    private TextView btnUsers;

    public RoundImageView photoViewA;

    public RoundImageView photoViewB;

    public RoundImageView photoViewC;

    public RoundImageView photoViewD;

    private LameMp3RecorderButton btnLame;

    /**
     * Value given to setPhoto for slot A; null means the slot is empty, and deleteOptions offers
     * deletion only when it is non-null.
     */
    public String bitmapA;

    public String bitmapB;

    public String bitmapC;

    public String bitmapD;

    /**
     * Set by the recorder callback on success and reset to null on any other result; it decides
     * whether the play button shows and whether an empty message is replaced by audioLenth.
     */
    public String audioFile;

    public String audioLenth;

    /**
     * Passed as the same list object to UserPhotoAdapter, joined with commas on send and cleared
     * by finish().
     */
    public List<String> images;

    /**
     * Selects the slot, 1 to 4, for setPhoto and deleteOptions; it starts at 0, which neither of
     * them acts on.
     */
    public int currentPhoto;

    private RelativeLayout editorContainer;

    private OnSendListener onSendListener;

    public void setOnSendListener(OnSendListener onSendListener) {
        this.onSendListener = onSendListener;
    }

    /**
     * Use when the host is an activity; picker results then go to that activity through
     * photoOptions.
     */
    public EditorComment(Activity context, View container) {
        this.activity = context;
        this.container = container;
        images = new ArrayList<String>();
    }

    /**
     * With a fragment set, the upload picker uses photoOptions_, so results go to the fragment.
     */
    public EditorComment(Activity context, View container, Fragment fragment) {
        this.activity = context;
        this.fragment = fragment;
        this.container = container;
        images = new ArrayList<String>();
    }

    /**
     * Looks up all views in the container and registers this object as their click listener; the
     * casts assume the layout's view types.
     */
    public void init() {
        btnAdd = (ImageView)container.findViewById(R.id.editor_add);
        btnSend = (ImageView)container.findViewById(R.id.editor_send);
        btnEmoji = (ImageView)container.findViewById(R.id.editor_emoji);
        btnUpload = (TextView)container.findViewById(R.id.editor_upload);
        btnUsers = (TextView)container.findViewById(R.id.editor_users);
        btnRecord = (ImageView)container.findViewById(R.id.editor_mic);
        btnLame = (LameMp3RecorderButton)container.findViewById(R.id.editor_lame);
        btnPlay = (ImageView)container.findViewById(R.id.editor_play);
        photoContainer = (LinearLayout)container.findViewById(R.id.editor_photos);
        userContainer = (LinearLayout)container.findViewById(R.id.editor_userphotos);
        uploadContainer = (LinearLayout)container.findViewById(R.id.editor_uploads);
        userPhotos = (GridView)container.findViewById(R.id.user_photos);

        photoViewA = (RoundImageView)container.findViewById(R.id.editor_photo_a);
        photoViewB = (RoundImageView)container.findViewById(R.id.editor_photo_b);
        photoViewC = (RoundImageView)container.findViewById(R.id.editor_photo_c);
        photoViewD = (RoundImageView)container.findViewById(R.id.editor_photo_d);
        mEmojiViewPager = (ViewPager)container.findViewById(R.id.emoji_pager);
        mPointContain = (LinearLayout)container.findViewById(R.id.emoji_pointer);
        mEmojiContain = (RelativeLayout)container.findViewById(R.id.emoji_container);
        editorContainer = (RelativeLayout)container.findViewById(R.id.editor_container);
        editor = (AtEditText)container.findViewById(R.id.editor_input);
        spinner = (ProgressBar)container.findViewById(R.id.editor_spinner);
        btnPlay.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        btnUsers.setOnClickListener(this);
        btnAdd.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        btnEmoji.setOnClickListener(this);
        editor.setOnClickListener(this);
        btnUpload.setOnClickListener(this);
        photoViewA.setOnClickListener(this);
        photoViewB.setOnClickListener(this);
        photoViewC.setOnClickListener(this);
        photoViewD.setOnClickListener(this);

        btnLame.setFinishListener(new LameMp3RecorderButton.RecorderFinishListener() {
            @Override
            public void onRecorderFinish(int errorCode, String filePath, String length) {
                // Only error code 209 keeps the recorded file; any other code clears audioFile, so
                // an earlier recording is not played or sent.
                if (errorCode == 209) {
                    audioFile = filePath;
                    // The length is put into a string resource; a send with empty text uses this
                    // string as the message.
                    audioLenth = String.format(activity.getResources().getString(R.string.text_voice_message), length);
                } else {
                    audioFile = null;
                }
            }
        });
    }

    /**
     * Needs init() first, because the adapter is built from the editor, the pager and the pointer
     * container.
     */
    public void initEmoji() {
        mEmojiViewPager.setAdapter(new EmojiAdapter(activity, editor, mEmojiViewPager, mPointContain));
    }

    /**
     * Swaps the upload panel for the user photo grid; the adapter is created only on the first
     * call after construction or finish().
     */
    public void initPhoto() {
        userContainer.setVisibility(View.VISIBLE);
        uploadContainer.setVisibility(View.GONE);
        if (!lvInited) {
            lvInited = true;
            userPhotos.setAdapter(new UserPhotoAdapter(images, userPhotos, activity));
        }
    }

    /**
     * Disables adding, emoji, sending and typing, and shows a locked hint in a centred, light
     * editor; the mic button is hidden as well.
     */
    public void setEditorLocked() {
        btnAdd.setEnabled(false);
        btnEmoji.setEnabled(false);
        btnSend.setEnabled(false);
        editor.setEnabled(false);
        editor.setHint(container.getResources().getString(R.string.text_hint_locked));
        editor.setBackgroundColor(container.getResources().getColor(R.color.colorLight));
        editor.setGravity(Gravity.CENTER);
        btnRecord.setVisibility(View.GONE);
    }

    public void setSpaceLocked() {
        editor.setHint(container.getResources().getString(R.string.text_space_locked));
    }

    /**
     * Checks in this order: no user, nickAlter set, blockTime set; the first match disables the
     * controls and shows its own hint. Only when none match, recording is enabled and the forum is
     * VIP does the mic button appear.
     */
    public void setEditorStatus() {
        if (UserInfo.shared().user == null) {
            btnAdd.setEnabled(false);
            btnEmoji.setEnabled(false);
            btnSend.setEnabled(false);
            editor.setEnabled(false);
            editor.setHint(container.getResources().getString(R.string.text_hint_login));
            editor.setBackgroundColor(container.getResources().getColor(R.color.colorLight));
            editor.setGravity(Gravity.CENTER);
        } else if (UserInfo.shared().user.nickAlter) {
            btnAdd.setEnabled(false);
            btnEmoji.setEnabled(false);
            btnSend.setEnabled(false);
            editor.setEnabled(false);
            editor.setHint(container.getResources().getString(R.string.text_hint_nickname));
            editor.setBackgroundColor(container.getResources().getColor(R.color.colorLight));
            editor.setGravity(Gravity.CENTER);
        } else if (UserInfo.shared().user.blockTime != null) {
            btnAdd.setEnabled(false);
            btnEmoji.setEnabled(false);
            btnSend.setEnabled(false);
            editor.setEnabled(false);

            // The mute hint has the block time inserted through String.format.
            editor.setHint(String.format(container.getResources().getString(R.string.text_hint_mute), UserInfo.shared().user.blockTime));
            editor.setBackgroundColor(container.getResources().getColor(R.color.colorLight));
            editor.setGravity(Gravity.CENTER);
        } else if (Constants.enableRecord && UserInfo.shared().forum.isVip) {
            btnRecord.setVisibility(View.VISIBLE);
        }
    }

    public void disablePic() {
        btnAdd.setVisibility(View.GONE);
    }

    public void disableAudio() {
        btnRecord.setVisibility(View.GONE);
    }

    /**
     * Closes the keyboard and both panels, then swaps the send button for the spinner so it can't
     * be pressed again until finish() or abort().
     */
    public void sending() {
        hideSoftInput();
        hideFace();
        hidePhotos();
        userContainer.setVisibility(View.GONE);
        btnSend.setVisibility(View.INVISIBLE);
        spinner.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the text, the @ list and the image list, and drops the grid adapter. Resetting
     * lvInited is needed so initPhoto attaches a new adapter to the emptied list.
     */
    public void finish() {
        editor.getText().clear();
        editor.clearAtList();
        images.clear();
        userPhotos.setAdapter(null);
        lvInited = false;
        spinner.setVisibility(View.GONE);
        btnSend.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the send button but keeps the text and attachments, so the user can send again.
     */
    public void abort() {
        spinner.setVisibility(View.GONE);
        btnSend.setVisibility(View.VISIBLE);
    }

    /**
     * Installs a watcher that resizes the editor container to the line count, and a focus listener
     * that closes the panels when the editor gains focus.
     */
    public void setAutoHeight() {
        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                float lineHeightText;
                TextPaint paint = new TextPaint();
                paint.set(editor.getPaint());
                // Height of one text line from the font metrics of a copy of the editor's paint.
                lineHeightText = paint.descent() - paint.ascent();

                int lineCount = editor.getLineCount();

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) editorContainer.getLayoutParams();
                // Captured only once; later calls reuse the first height as the one-line size.
                if (lineHeight == 0) {
                    lineHeight = layoutParams.height;
                }

                if (lineCount > 1) {
                    // Example: with lineHeight 100, a text line of 40 and 3 lines, the height is 2
                    // * 40 + 100 = 180.
                    layoutParams.height = (int) ((lineCount - 1) * lineHeightText) + lineHeight;
                    // If that is still below the editor's current height, the editor height plus
                    // one base line is used instead.
                    if (layoutParams.height < editor.getHeight()) {
                        layoutParams.height = editor.getHeight() + lineHeight;
                    }
                }
                else {
                    layoutParams.height = lineHeight;
                }
                // Caps the container at 500 and limits the editor to 500 minus 10 dp, so the
                // editor fits inside the capped container.
                if (layoutParams.height > EDITOR_MAXHEIGHT) {
                    layoutParams.height = EDITOR_MAXHEIGHT;
                    editor.setMaxHeight(EDITOR_MAXHEIGHT - (int)(Constants.density * 10));
                }
                editorContainer.setLayoutParams(layoutParams);
            }
        });

        // Gaining focus closes the emoji and photo panels and opens the keyboard; losing focus
        // closes the keyboard.
        editor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hideFace();
                    hidePhotos();
                    showSoftInput();
                } else {
                    hideSoftInput();
                }
            }
        });
    }

    public void setAtListener(AtEditText.OnAtInputListener onAtInputListener) {
        editor.setOnAtInputListener(onAtInputListener);
    }

    /**
     * Dispatches on view id; each panel button toggles its own panel and closes the other panel
     * and the keyboard.
     */
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.editor_add:
                showOrHidePhotos();
                hideFace();
                hideSoftInput();
                break;
            case R.id.editor_emoji:
                showOrHideFace();
                hidePhotos();
                hideSoftInput();
                break;
            case R.id.editor_input:
                hideFace();
                hidePhotos();
                showSoftInput();
                break;
            case R.id.editor_mic:
                // The selected state toggles between record mode (recorder shown, editor hidden)
                // and text mode; when returning to text, the play button shows only if a recording
                // exists.
                if (view.isSelected()) {
                    view.setSelected(false);
                    btnLame.setVisibility(View.GONE);
                    editor.setVisibility(View.VISIBLE);
                    if (audioFile != null) {
                        btnPlay.setVisibility(View.VISIBLE);
                    } else {
                        btnPlay.setVisibility(View.GONE);
                    }
                } else {
                    view.setSelected(true);
                    btnLame.setVisibility(View.VISIBLE);
                    editor.setVisibility(View.GONE);
                    btnPlay.setVisibility(View.GONE);
                }
                break;
            case R.id.editor_play:
                final ImageView playView = (ImageView)view;
                // The tag "playing" marks active playback: a second click releases the player and
                // resets the animation to frame 0. Otherwise it starts the animation and playback,
                // and the completion listener does the same reset.
                if (audioFile != null && "playing".equals((String)playView.getTag())) {
                    MediaPlayUtil.release();
                    ((AnimationDrawable)playView.getDrawable()).stop();
                    ((AnimationDrawable)playView.getDrawable()).selectDrawable(0);
                    playView.setTag("played");
                } else {
                    ((AnimationDrawable) playView.getDrawable()).start();
                    playView.setTag("playing");
                    MediaPlayUtil.init(activity.getApplicationContext());
                    MediaPlayUtil.playSound(audioFile, new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            ((AnimationDrawable) playView.getDrawable()).stop();
                            ((AnimationDrawable) playView.getDrawable()).selectDrawable(0);
                            playView.setTag("played");
                            MediaPlayUtil.release();
                        }
                    });
                }
                break;
            case R.id.editor_photo_a:
                // A photo slot click records the slot, then opens the delete sheet for it.
                currentPhoto = 1;
                deleteOptions();
                break;
            case R.id.editor_photo_b:
                currentPhoto = 2;
                deleteOptions();
                break;
            case R.id.editor_photo_c:
                currentPhoto = 3;
                deleteOptions();
                break;
            case R.id.editor_photo_d:
                currentPhoto = 4;
                deleteOptions();
                break;
            case R.id.editor_send:
                if (onSendListener != null) {
                    sending();
                    // When a recording exists and the text is empty, the formatted voice length
                    // becomes the message text.
                    if (audioFile != null && editor.getText().toString().isEmpty()) {
                        editor.setText(audioLenth);
                    }
                    // Each '+' is replaced by a full-width plus before sending; the images are
                    // joined with commas, so ["a", "b"] gives "a,b" and an empty list gives "".
                    onSendListener.onSend(editor.getText().toString().replace("+", "＋"), editor.getAtList(), TextUtils.join(",", images));
                }
                break;
            case R.id.editor_upload:
                // Picks the first hidden slot in order A to D; when all four are visible, the
                // click does nothing.
                if (photoViewA.getVisibility() == View.GONE) {
                    currentPhoto = 1;
                } else if (photoViewB.getVisibility() == View.GONE) {
                    currentPhoto = 2;
                } else if (photoViewC.getVisibility() == View.GONE) {
                    currentPhoto = 3;
                } else if (photoViewD.getVisibility() == View.GONE) {
                    currentPhoto = 4;
                } else {
                    break;
                }
                hideUsers();
                // The first click only reveals the upload panel; a click while it is shown opens
                // the picker sheet, using the fragment variant when a fragment was given.
                if (uploadContainer.getVisibility() == View.GONE) {
                    uploadContainer.setVisibility(View.VISIBLE);
                }
                else {
                    if (fragment != null) {
                        photoOptions_();
                    }
                    else {
                        photoOptions();
                    }
                }
                break;
            case R.id.editor_users:
                // Closes the upload panel and shows the user photo grid, creating its adapter if
                // needed.
                hideUploads();
                initPhoto();
                break;
        }
    }

    /**
     * Fills the slot chosen by currentPhoto with the given value and drawable and makes it
     * visible; any value outside 1 to 4 is ignored.
     */
    public void setPhoto(String avatar, Drawable drawable) {
        switch (currentPhoto) {
            case 1:
                bitmapA = avatar;
                photoViewA.setImageDrawable(drawable);
                photoViewA.setVisibility(View.VISIBLE);
                break;
            case 2:
                bitmapB = avatar;
                photoViewB.setImageDrawable(drawable);
                photoViewB.setVisibility(View.VISIBLE);
                break;
            case 3:
                bitmapC = avatar;
                photoViewC.setImageDrawable(drawable);
                photoViewC.setVisibility(View.VISIBLE);
                break;
            case 4:
                bitmapD = avatar;
                photoViewD.setImageDrawable(drawable);
                photoViewD.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Toggles the photo panel and flips isPhotoShow to match.
     */
    private void showOrHidePhotos() {
        if (isPhotoShow) {
            photoContainer.setVisibility(View.GONE);
        } else {
            photoContainer.setVisibility(View.VISIBLE);
        }
        isPhotoShow = !isPhotoShow;
    }

    /**
     * Also clears the flag, so the next toggle opens the panel instead of closing it again.
     */
    public void hidePhotos() {
        photoContainer.setVisibility(View.GONE);
        isPhotoShow = false;
    }

    public void hideUsers() {
        userContainer.setVisibility(View.GONE);
    }

    public void hideUploads() {
        uploadContainer.setVisibility(View.GONE);
    }

    public void showPhotos() {
        photoContainer.setVisibility(View.VISIBLE);
        isPhotoShow = true;
    }

    /**
     * Toggles the emoji panel and flips isEmojiShow to match.
     */
    private void showOrHideFace() {
        if (isEmojiShow) {
            mEmojiContain.setVisibility(View.GONE);
        } else {
            mEmojiContain.setVisibility(View.VISIBLE);
        }
        isEmojiShow = !isEmojiShow;
    }

    public void hideFace() {
        mEmojiContain.setVisibility(View.GONE);
        isEmojiShow = false;
    }

    public void showFace() {
        mEmojiContain.setVisibility(View.VISIBLE);
        isEmojiShow = true;
    }

    /**
     * Uses the editor's window token, so it has an effect only while the editor is attached to a
     * window.
     */
    public void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
    }

    /**
     * SHOW_FORCED opens the keyboard even without an explicit request from the user.
     */
    private void showSoftInput() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editor, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Builds a picker sheet that can't be cancelled; the camera entry appears only when
     * Constants.enableCamera is set, and the results go to the activity.
     */
    protected void photoOptions() {
        ActionSheet dialog = new ActionSheet(container.getContext()).builder();
        dialog.setTitle(container.getResources().getString(R.string.text_choose));
        dialog.setCancelable(false);
        if(Constants.enableCamera) {
            dialog.addSheetItem(container.getResources().getString(R.string.text_camera),
                    ActionSheet.SheetItemColor.Blue, new ActionSheet.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            PhotoUtils.photograph(activity);
                        }
                    });
        }
        dialog.addSheetItem(container.getResources().getString(R.string.text_album),
                ActionSheet.SheetItemColor.Blue, new ActionSheet.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        PhotoUtils.selectPictureFromAlbum(activity);
                    }
                });
        dialog.show();
    }

    /**
     * Same sheet as photoOptions, but the camera and album requests go through the fragment.
     */
    protected void photoOptions_() {
        ActionSheet dialog = new ActionSheet(container.getContext()).builder();
        dialog.setTitle(container.getResources().getString(R.string.text_choose));
        dialog.setCancelable(false);
        if(Constants.enableCamera) {
            dialog.addSheetItem(container.getResources().getString(R.string.text_camera),
                    ActionSheet.SheetItemColor.Blue, new ActionSheet.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            PhotoUtils.photograph(fragment);
                        }
                    });
        }
        dialog.addSheetItem(container.getResources().getString(R.string.text_album),
                ActionSheet.SheetItemColor.Blue, new ActionSheet.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        PhotoUtils.selectPictureFromAlbum(fragment);
                    }
                });
        dialog.show();
    }

    /**
     * Adds a delete item only when the current slot holds a value, otherwise the sheet shows just
     * its title. Deleting hides the view, which makes that slot the first free one for the next
     * upload.
     */
    protected void deleteOptions() {
        ActionSheet dialog = new ActionSheet(container.getContext()).builder();
        dialog.setTitle(container.getResources().getString(R.string.text_choose));

        if (currentPhoto == 1 && bitmapA != null) {
            dialog.addSheetItem(container.getResources().getString(R.string.text_delete),
                    ActionSheet.SheetItemColor.Blue, new ActionSheet.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            bitmapA = null;
                            photoViewA.setImageDrawable(null);
                            photoViewA.setVisibility(View.GONE);
                        }
                    });
        }

        if (currentPhoto == 2 && bitmapB != null) {
            dialog.addSheetItem(container.getResources().getString(R.string.text_delete),
                    ActionSheet.SheetItemColor.Blue, new ActionSheet.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            bitmapB = null;
                            photoViewB.setImageDrawable(null);
                            photoViewB.setVisibility(View.GONE);
                        }
                    });
        }

        if (currentPhoto == 3 && bitmapC != null) {
            dialog.addSheetItem(container.getResources().getString(R.string.text_delete),
                    ActionSheet.SheetItemColor.Blue, new ActionSheet.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            bitmapC = null;
                            photoViewC.setImageDrawable(null);
                            photoViewC.setVisibility(View.GONE);
                        }
                    });
        }

        if (currentPhoto == 4 && bitmapD != null) {
            dialog.addSheetItem(container.getResources().getString(R.string.text_delete),
                    ActionSheet.SheetItemColor.Blue, new ActionSheet.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            bitmapD = null;
                            photoViewD.setImageDrawable(null);
                            photoViewD.setVisibility(View.GONE);
                        }
                    });
        }

        dialog.show();
    }

    /**
     * The atList comes from the editor's @ list, and images is the comma-joined images list.
     */
    public interface OnSendListener {
        void onSend(String content, String atList, String images);
    }
}
