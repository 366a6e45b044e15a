/*
 * Shows ringtones as square grid cells and drives one shared popup card for previewing and
 * applying a ringtone. Clicking a cell calls showPopup for a local ringtone or for a remote one
 * already cached under the ringtones folder; an uncached remote ringtone is downloaded instead.
 * showPopup fills the card, starts the single MediaPlayer, wires the action rows and places the
 * card over the cell. hidePopup runs on every touch or real scroll of the list, stopping playback
 * and hiding the card. Both need the RecyclerView captured in onAttachedToRecyclerView, so the
 * adapter must be attached first.
 */
package adapters;

import callbacks.DownloadCallback;
import helpers.ScreenSize;
import permissions.PermissionRequester;
import ringtones.RingtoneDownloadTask;
import ringtones.RingtoneHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.aldabex.christmasringtones.ActivityContacts;
import com.aldabex.christmasringtones.AdsApplication;
import com.aldabex.christmasringtones.R;
import com.aldabex.christmasringtones.customview.ProgressBackgroundView;
import com.aldabex.christmasringtones.entity.Ringtone;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RingtoneAdapter extends RecyclerView.Adapter
 {
    private ArrayList<Ringtone> ringtones;
    private ScreenSize screenSize;
    private Activity activity;
     /**
      * Set in onAttachedToRecyclerView. showPopup, positionPopup and hidePopup use it to place the
      * card and to dim or restore the list.
      */
     private RecyclerView recyclerView;
     private final CardView popupCard;
     /**
      * playButton and seekBar are looked up from popupCard in showPopup. The playback callbacks
      * and pause/resume then update them.
      */
     private ImageView playButton;
     /**
      * The single player for previews. It is null whenever nothing is loaded, because stopPlayback
      * releases it and sets it to null.
      */
     private MediaPlayer mediaPlayer;
     private SeekBar seekBar;
     private Handler handler;
     /**
      * Reposted on handler every 500 ms while mediaPlayer is non-null, moving seekBar to the
      * played percentage.
      */
     private Runnable progressUpdater;
     /**
      * Decides whether a tap on the play/pause control calls pausePlayback or resumePlayback.
      */
     private boolean playing;
     /**
      * Held while an asset is being played and closed in stopPlayback.
      */
     private AssetFileDescriptor assetDescriptor;
     private View selectedView;
     /**
      * Holds the request codes in the order chooseContact asked for them. The permission callback
      * compares the returned codes with these by index.
      */
     private ArrayList<Integer> permissionRequests;
    /**
     * Thumbnails are cached in memory and on disk, and a placeholder shows while each one loads.
     */
    private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .resetViewBeforeLoading(false)
            .considerExifParams(true)
            .showImageOnLoading(R.drawable.ic_placeholder_icon)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .build();
    /**
     * The card coordinates most recently computed by positionPopup.
     */
    float popupX, popupY;
     /**
      * Used to check network availability before a download.
      */
     private AdsApplication adsApp;

    public RingtoneAdapter(Activity activity,ArrayList<Ringtone> ringtones, CardView popupCard){
        // A Handler built without a Looper binds to the calling thread's looper. The adapter must
        // therefore be built on the UI thread for progress ticks to run there.
        this.handler = new Handler();
        this.playing = false;
        this.activity = activity;
        this.ringtones = ringtones;
        this.screenSize = new ScreenSize(activity);
        this.adsApp = (AdsApplication) activity.getApplication();
        this.popupCard = popupCard;
    }


     private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
         @Override
         public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
             super.onScrolled(recyclerView, dx, dy);
             // RecyclerView can report a scroll with zero deltas after a layout; such a call is
             // ignored, so only real scrolling closes the popup.
             if (dx == 0 && dy == 0) return;
             hidePopup();
         }
     };

     private void startPlayback(Ringtone ringtone) {
         stopPlayback(); // Stop any previously playing audio
         // This always holds after the stopPlayback call above, which leaves mediaPlayer null.
         if (mediaPlayer == null) {
             mediaPlayer = new MediaPlayer();
             try {
                 if (ringtone.getPath().contains("assets://")) {
                     String path = ringtone.getPath().replace("assets://", "");
                     assetDescriptor = activity.getAssets().openFd(path);
                     mediaPlayer.setDataSource(assetDescriptor.getFileDescriptor(), assetDescriptor.getStartOffset(), assetDescriptor.getLength());
                     mediaPlayer.prepare();
                     mediaPlayer.start();
                 } else if (ringtone.getPath().contains("http")) {
                     // A remote ringtone is not streamed. Only the copy cached at
                     // <cache>/ringtones/<id> is given to the player, and only when that file
                     // exists.
                     String dir = getRingtoneDirectory(activity)+File.separator+"ringtones"+File.separator+ringtone.getId();
                     File file = new File(dir);
                     if(file.exists()){
                         mediaPlayer.setDataSource(file.getAbsolutePath());
                         mediaPlayer.prepare();
                         mediaPlayer.start();
                     }
                 }
                 this.playing = true;
                 progressUpdater = new Runnable() {
                     @Override
                     public void run() {
                         if (mediaPlayer != null) {
                             // Progress is the played share as a percentage: 30000 ms into a
                             // 120000 ms tone gives (30000/120000)*100 = 25. The float cast keeps
                             // the division from truncating to 0.
                             int progress = (int) (((float) mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration()) * 100);
                             // This code never writes 100; instead, the completion listener resets
                             // the bar to 0.
                             if (progress < 100) {
                                 seekBar.setProgress(progress);
                             }
                             // The runnable reposts itself and stops only once stopPlayback has
                             // set mediaPlayer to null.
                             handler.postDelayed(this, 500);
                         }
                     }
                 };
                 handler.postDelayed(progressUpdater, 0);
                 // At the end of the tone the bar rewinds, the button shows play and playing
                 // clears. The player is kept, so resumePlayback can start it again, which replays
                 // from the beginning.
                 mediaPlayer.setOnCompletionListener(mp -> {
                     seekBar.setProgress(0);
                     playButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_play_button));
                     playing = false;
                 });
             } catch (Exception e) {
                 e.printStackTrace();
                 // A player that failed to open or prepare is released, so nothing later starts it.
                 stopPlayback();
                 playButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_play_button));
             }
         }
     }

     /**
      * Tears down the current player and the held asset descriptor. With no player, only the
      * descriptor is closed. The player is reset before release, and playing is cleared only when
      * there was a player.
      */
     private void stopPlayback() {
         if (mediaPlayer != null) {
             if (mediaPlayer.isPlaying()) {
                 mediaPlayer.stop();
             }
             mediaPlayer.reset();
             mediaPlayer.release();
             mediaPlayer = null;
             playing = false;
         }
         if (assetDescriptor != null) {
             try {
                 assetDescriptor.close();
             } catch (IOException e) {
                 e.printStackTrace();
             }
         }
     }

    /**
     * Asks for permissions through PermissionRequester, then opens ActivityContacts with the
     * ringtone in the "ringtone" extra. This happens only when every result is granted and comes
     * back in the requested order.
     */
    private void chooseContact(Ringtone ringtone){
        permissionRequests = new ArrayList<>();
        // Code 9 is requested only below SDK 33, so the requested list is 9, 11, 3 on older
        // versions and 11, 3 from SDK 33 on.
        if(Build.VERSION.SDK_INT < 33){
            permissionRequests.add(9);
        }
        permissionRequests.add(11);
        permissionRequests.add(3);
        PermissionRequester.requestPermissions(
                activity,
                permissionRequests,
                new PermissionRequester.PermissionCallback() {
                    @Override
                    public void onResult(ArrayList<Integer> gotPermissionRequests, ArrayList<Boolean> isGranted) {
                        boolean allGood = true;
                        for (int i = 0; i < gotPermissionRequests.size(); i++) {
                            Integer requestCode = gotPermissionRequests.get(i);
                            boolean granted = isGranted.get(i);
                            // A code that differs from the one requested at the same index, or any
                            // denial, ends the loop and keeps the contacts screen closed. An empty
                            // result list leaves allGood true.
                            if (requestCode != permissionRequests.get(i) || !granted) {
                                allGood = false;
                                break;
                            }
                        }
                        if (allGood) {
                            try {
                                Intent intent = new Intent(activity, ActivityContacts.class);
                                // putExtra carries the ringtone, so Ringtone must be Serializable
                                // or Parcelable.
                                intent.putExtra("ringtone", ringtone);
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                Log.e("Ringdroid", "Couldn't open Choose Contact window");
                            }
                        }
                    }
                });
    }

    /**
     * A call while the card is visible only closes it, so tapping cells toggles the popup.
     */
    private void showPopup(int position, View selectedView) {
        if (isPopupShowing()) {
            hidePopup();
            return;
        }
        // From API 23, if the app cannot write system settings, the system's write-settings screen
        // opens for this package. The popup is still filled and shown after that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(activity)) {
            Toast.makeText(activity, "Allow modify system settings to apply ringtone", Toast.LENGTH_LONG).show();
            Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        }
        TextView name = popupCard.findViewById(R.id.txt_name);
        name.setText(ringtones.get(position).getName());

        playButton = popupCard.findViewById(R.id.play_pause_btn);
        // The button starts as pause because playback begins at once below.
        playButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_pause_button));
        seekBar = popupCard.findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mediaPlayer != null) {
                    int duration = mediaPlayer.getDuration();
                    // Maps the bar's 0–100 percentage back to milliseconds: progress 40 on a 90000
                    // ms tone seeks to 40*90000/100 = 36000. Only user drags seek; updates from
                    // progressUpdater arrive with fromUser false.
                    int seekTo = progress * duration / 100;
                    mediaPlayer.seekTo(seekTo);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        stopPlayback();
        startPlayback(ringtones.get(position));
         // Every showPopup sets these listeners anew, replacing the previous ringtone's, so each
         // action acts on the ringtone at this position.
         popupCard.findViewById(R.id.play_pause_layout).setOnClickListener(view -> {
             if(playing){
                 pausePlayback();
             }else{
                 resumePlayback();
             }
         });

         // Each apply action hands the ringtone and a target to RingtoneHelper, then closes the
         // popup, which also stops the preview.
         popupCard.findViewById(R.id.ringtone_layout).setOnClickListener((view) -> {
          RingtoneHelper.setRingtoneWithPermission(activity, ringtones.get(position), RingtoneHelper.RingtoneTarget.RINGTONE);
          hidePopup();
        } );

        popupCard.findViewById(R.id.notification_layout).setOnClickListener((view) -> {
          RingtoneHelper.setRingtoneWithPermission(activity, ringtones.get(position), RingtoneHelper.RingtoneTarget.NOTIFICATION);
          hidePopup();
        } );

        popupCard.findViewById(R.id.alarm_layout).setOnClickListener((view) -> {
          RingtoneHelper.setRingtoneWithPermission(activity, ringtones.get(position), RingtoneHelper.RingtoneTarget.ALARM);
          hidePopup();
        } );

        // Unlike the other actions, choosing a contact leaves the popup open.
        popupCard.findViewById(R.id.contact_layout).setOnClickListener((view) -> {
          chooseContact(ringtones.get(position));
        } );

        popupCard.findViewById(R.id.send_layout).setOnClickListener((view) -> {
                RingtoneHelper.setRingtoneWithPermission(activity, ringtones.get(position), RingtoneHelper.RingtoneTarget.SEND_TO);
                hidePopup();
        } );

        popupCard.findViewById(R.id.save_layout).setOnClickListener((view) -> {
         RingtoneHelper.requestSaveRingtone(activity, ringtones.get(position));
         hidePopup();
        } );

        // positionPopup replaces this with the holder's item view when it finds one. hidePopup
        // makes it visible again.
        this.selectedView = selectedView;

        if (popupCard != null) {
            positionPopup(position);

            popupCard.setVisibility(View.VISIBLE);
            // The list is dimmed to 20% opacity while the card shows, and hidePopup restores full
            // opacity.
            recyclerView.setAlpha(0.2f);
            // Taps on the card's own background, outside the action rows, close it.
            popupCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hidePopup();
                }
            });

        }

    }


    private boolean isPopupShowing() {
        return (popupCard != null && popupCard.getVisibility() == View.VISIBLE);
    }

    /**
     * Centres the card over the cell, then clamps it inside the list with a 10 px margin. For a
     * 1000 px list with no margins, a 600 px card and a cell centre at x = 900: popupX = 900 - 300
     * = 600, which max(600, 10) keeps. The overrun is 600 + 600 - 1000 + 10 = 210, so popupX
     * becomes 390 and the card ends at 990.
     */
    private void positionPopup(int position) {
        if (popupCard != null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
            int left = layoutParams.leftMargin;
            int right = layoutParams.rightMargin;

            int parentWidth = recyclerView.getWidth();
            int parentHeight = recyclerView.getHeight();
            int padding = 10;

            RingtoneViewHolder viewHolder = (RingtoneViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            // With no bound holder for the position, the card's coordinates are left as they were.
            if (viewHolder == null) {
                hidePopup();
                return;
            }
            selectedView = viewHolder.itemView;
            // The cell's x is relative to the list, so the list's left margin is added.
            float selectedViewX = selectedView.getX() + left;
            float selectedViewY = selectedView.getY();

            float selectedViewCenterX = selectedViewX + selectedView.getWidth() / 2.0f;
            float selectedViewCenterY = selectedViewY + selectedView.getHeight() / 2.0f;

            popupX = selectedViewCenterX - popupCard.getWidth() / 2.0f;
            popupY = selectedViewCenterY - popupCard.getHeight() / 2.0f;

            popupX = Math.max(popupX, padding);
            popupY = Math.max(popupY, padding);

            // How far the card would pass the right edge (less the right margin) and the bottom
            // edge, with padding kept. Each value is 0 when the card fits.
            float maxX = popupX + popupCard.getWidth() - parentWidth + padding;
            maxX = Math.max(maxX - right, 0);
            float maxY = popupY + popupCard.getHeight() - parentHeight + padding;
            maxY = Math.max(maxY, 0);

            popupX -= maxX;
            popupY -= maxY;

            popupCard.setX(popupX);
            popupCard.setY(popupY);
        }
    }


    /**
     * Replaces the whole list and rebinds every cell.
     */
    public void setRingtones(ArrayList<Ringtone> ringtones){
        this.ringtones = ringtones;
        notifyDataSetChanged();

    }

    /**
     * Uses the external cache when there is one and the internal cache otherwise. Downloaded
     * ringtones sit in its ringtones subfolder, named by ringtone id.
     */
    public String getRingtoneDirectory(Context context){
        File directory = context.getExternalCacheDir();
        if (directory !=  null)
            return directory.getPath();
        else
            return context.getCacheDir().getPath();
    }

    /**
     * Does nothing unless the card is visible.
     */
    public void hidePopup() {
        if (isPopupShowing()) {
            if (popupCard != null) {
                this.stopPlayback();
                if(selectedView != null){
                    selectedView.setVisibility(View.VISIBLE);
                }
                popupCard.setVisibility(View.INVISIBLE);
                recyclerView.setAlpha(1f);
            }
        }
    }



    public void bindRingtone(RingtoneViewHolder viewHolder, int position) {
        Ringtone ringtone = ringtones.get(position);
         viewHolder.bind(ringtone);
    }

     /**
      * A non-empty payload is read as a download progress float, and only the first one updates
      * the cell's progress background. An empty payload goes through the base class, which does a
      * full bind.
      */
     public void bindPartialViewHolder(RingtoneViewHolder holder, int position, List<Object> partials) {
         if (!partials.isEmpty()) {
             float progress = (float) partials.get(0);
             holder.setProgress(progress);
         } else {
             super.onBindViewHolder(holder, position, partials);
         }
     }

    @Override
    public RingtoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View ringtoneView = layoutInflater.inflate(R.layout.item_list_view_ringtone, parent, false);
        // Each cell is a square a third of the screen width less a fiftieth. With
        // getScreenSize()[0] at 1080, that is 1080/3 - 1080/50 = 360 - 21 = 339 px in integer
        // division.
        int width = screenSize.getScreenSize()[0]/3 - screenSize.getScreenSize()[0]/50;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
        ringtoneView.setLayoutParams(params);
        return new RingtoneViewHolder(ringtoneView);
    }

    public void pausePlayback() {
        // Acts only while a loaded player is playing. The flag keeps pause from repeating, and
        // resume has the matching check.
        if (mediaPlayer != null && this.playing) {
            mediaPlayer.pause();
            this.playing = false;
            playButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_play_button));
        }
    }

    public void resumePlayback() {
        if (mediaPlayer != null && !this.playing) {
            mediaPlayer.start();
            this.playing = true;
            playButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_pause_button));
        }

    }

    @Override
    public int getItemCount(){
        // A null list counts as empty.
        return ringtones != null ? ringtones.size() : 0;
    }

     @Override
     public void onAttachedToRecyclerView(RecyclerView recyclerView) {
         super.onAttachedToRecyclerView(recyclerView);
         this.recyclerView = recyclerView;
         // Any touch on the list closes the popup. Returning false lets the RecyclerView still
         // scroll and deliver clicks.
         recyclerView.setOnTouchListener(new View.OnTouchListener() {
             @Override
             public boolean onTouch(View v, MotionEvent event) {
                 hidePopup();
                 return false;
             }
         });
         recyclerView.addOnScrollListener(scrollListener);
     }

     @Override
     public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
         bindRingtone((RingtoneViewHolder) holder, position);
     }

     @Override
     public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
         bindPartialViewHolder((RingtoneViewHolder) holder, position, payloads);
     }

     class RingtoneViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            ImageView thumbView;
            TextView statusView;
            TextView nameView;
            LinearLayout itemLayout;
         ProgressBackgroundView progressView;

            public RingtoneViewHolder(View view){
                super(view);
                thumbView = view.findViewById(R.id.img_thumb);
                nameView = view.findViewById(R.id.txt_name);
                statusView = view.findViewById(R.id.txt_status);
                itemLayout = view.findViewById(R.id.card);
                progressView = view.findViewById(R.id.background_progress_view);
                itemLayout.setOnClickListener(this);
            }


             void bind(Ringtone ringtone) {
                 // For a remote ringtone, the status label shows only while its cached file is
                 // missing; local ringtones never show it.
                 if(ringtone.getPath().contains("http")){
                     String dir = getRingtoneDirectory(activity);
                     File file = new File(dir+File.separator+"ringtones"+File.separator+ringtone.getId());
                     statusView.setVisibility(!file.exists()?View.VISIBLE:View.GONE);
                 }else{
                     statusView.setVisibility(View.GONE);
                 }
                 ImageLoader.getInstance().displayImage(ringtone.getThumb(), thumbView, imageOptions);
                 nameView.setText(ringtone.getName());
                 // The stored progress is redrawn so that a recycled cell shows this ringtone's
                 // download state.
                 progressView.setProgress(ringtone.getProgress());
             }

             void setProgress(float progress) {
                 progressView.setProgress(progress);
             }

             @Override
                public void onClick(View view) {
                    if(view.getId() == R.id.card){
                            // The position is read at click time, so the ringtone matches the
                            // cell's current position.
                            Ringtone ringtone = ringtones.get(getAdapterPosition());
                            if(ringtone.getPath().contains("http")) {
                                String dir = getRingtoneDirectory(activity)+File.separator+"ringtones";
                                File dirFile = new File(dir);
                                if(!dirFile.exists()){
                                    // mkdir creates just the ringtones folder inside the cache
                                    // directory.
                                    dirFile.mkdir();
                                }
                                String fileName = ringtone.getId();
                                File destinationFile = new File(dirFile.getAbsolutePath(), fileName);

                                if (destinationFile.exists()) {
                                    // The file already exists
                                    showPopup(getAdapterPosition(), itemLayout);
                                } else {
                                    // Without a network only a toast is shown. With one, a
                                    // RingtoneDownloadTask writes the destination file and updates
                                    // statusView, and a successful callback hides the label. The
                                    // popup does not open after the download; a later click opens
                                    // it.
                                    if(adsApp.isNetworkAvailable()){
                                        // Download the ringtone
                                        new RingtoneDownloadTask(activity, ringtone.getPath(), destinationFile.getAbsolutePath(), statusView, new DownloadCallback() {
                                            @Override
                                            public void onDownloadComplete(boolean success) {
                                                if (success) {
                                                    // Download completed
                                                    Log.e(activity.getLocalClassName(), "onDownloadComplete");
                                                    statusView.setVisibility(View.GONE);
                                                }
                                            }
                                        }).execute();

                                    }else{
                                        Toast.makeText(activity, "No internet", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }else{
                                showPopup(getAdapterPosition(), itemLayout);
                            }
                    }
                    
                }


        }


}
