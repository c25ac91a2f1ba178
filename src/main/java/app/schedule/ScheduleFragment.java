/*
 * Shows a list of sublines in a RecyclerView above a row that opens a schedule PDF, downloading it
 * first when it is not yet in the app's folder on external storage. onStart fills the list from
 * Type_Lines, importing info.db when that list is empty, and hides or shows shared screen views as
 * the list scrolls. A tap on the card or the row goes to openOrDownloadPdf, which either starts a
 * viewer through a content URI or runs PdfDownloadTask. That task shares progressDialog with the
 * fragment and, on success, opens the file and stores the URL and validity in the "preferences"
 * file. The file name changes with the current month through getPdfFileName.
 */
package app.schedule;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fennenia.tus.R;
import com.fennenia.tus.mUtilities.GenericFileProvider;
import com.fennenia.tus.types.TUS_ViewFlipper;
import com.fennenia.tus.types.Type_Lines;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import utils.ScreenUtils;
import adapters.SublinesAdapter;
import database.InfoDataImporter;
import database.InfoDatabaseHelper;

public class ScheduleFragment extends Fragment {
	private ArrayList<Type_Lines> sublines;
	/**
	 * Built by openOrDownloadPdf before each download and then driven from the main thread by
	 * PdfDownloadTask; each download replaces the previous dialog.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Download source, also saved as horario_url after a successful download; url and validity are
	 * both read from string resources in onCreateView.
	 */
	private String url;
	private String validity;
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	/**
	 * Scroll position taken from saved state or from onSaveInstanceState, reapplied in onResume.
	 */
	private Parcelable scrollState;
	private TUS_ViewFlipper viewFlipper;
	private CardView alarmCard;
	private TextView headerText, nameText, actionText;
	private AppCompatImageView iconView;

	public ScheduleFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_basic, container, false);
		url = getString(R.string.schedule_url);
		validity = getString(R.string.schedule_validity);

		AppCompatDelegate.setCompatVectorFromResourcesEnabled( true);

		viewFlipper = contentView.findViewById(R.id.view_flipper);
		recyclerView = contentView.findViewById(R.id.recyclerView);
		alarmCard = contentView.findViewById(R.id.alarmCard);
		LinearLayout linearLayout = contentView.findViewById(R.id.linearLayout);

		alarmCard.setVisibility(View.GONE);

		headerText = contentView.findViewById(R.id.header);
		iconView = contentView.findViewById(R.id.typeView);
		actionText = contentView.findViewById(R.id.customName);
		nameText = contentView.findViewById(R.id.name);

		alarmCard.setOnClickListener(v -> onAlarmClick(v));
		linearLayout.setOnClickListener(v -> onLayoutClick(v));

		// Child 1 is shown by default; onStart switches to child 0, where emptyText shows the load
		// error, only when no sublines can be loaded.
		viewFlipper.setDisplayedChild(1);

		return contentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if( scrollState != null){
			// onResume runs after onViewStateRestored and onStart, so by now layoutManager exists
			// and the adapter is set when the saved position is applied.
			layoutManager.onRestoreInstanceState(scrollState);
		}
	}

	@Override
	public void onSaveInstanceState( Bundle outState) {
		super.onSaveInstanceState(outState);
		// layoutManager is created only in onStart, so this relies on onStart having run first.
		scrollState = layoutManager.onSaveInstanceState();
		outState.putParcelable("position", scrollState);
		outState.putParcelableArrayList("arrayList", sublines);
	}

	@Override
	public void onStart() {
		super.onStart();

		headerText.setText(R.string.programacion);

		File root = Environment.getExternalStorageDirectory();
		// The file name's leading slash gives a double slash in this path, which File normalizes,
		// so this matches the path the download writes.
		File file = new File(root + "/Android/data/com.fennenia.tus/" + getPdfFileName());
		if(file.exists()){
			actionText.setText(R.string.open);
		} else actionText.setText(R.string.download);
		nameText.setText(validity);
		iconView.setImageResource(R.drawable.ic_pdf);

		//GET FROM SETTINGS !!!
		Context context = getContext();
		if(context!=null){
			SharedPreferences sharedPref = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
			// A missing key defaults to true, giving the dark tab colour.
			boolean color =sharedPref.getBoolean("color", true);
			if (color){
				headerText.setTextColor(ScreenUtils.getColor(context,  R.color.color_tab_2_Dark));
			} else{//gris
				headerText.setTextColor(ScreenUtils.getColor(context,  R.color.gray_panther));
			}

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				//margin
				recyclerView.setPadding(0,0,0, ScreenUtils.getBottomPadding(context));
			} else{
				recyclerView.setPadding(0,0,0, 0);
			}
		}


		recyclerView.setNestedScrollingEnabled(false);
		// A new layout manager on every start; the saved scroll position is applied to it later in
		// onResume.
		layoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(layoutManager);


		sublines = Type_Lines.getSublines();
		// When the static list is empty, info.db is imported, the helper is closed, and the static
		// list is read again, expecting the import to have filled it.
		if( sublines==null || sublines.isEmpty()){
			InfoDatabaseHelper helper = new InfoDatabaseHelper( getContext(), "info.db");
			SQLiteDatabase db = helper.getReadableDatabase();
			InfoDataImporter dataImporter = new InfoDataImporter(getContext(), db,  "info.db", null);
			dataImporter.loadData();
			helper.close();
			sublines = Type_Lines.getSublines();
		}

		if( sublines!=null && !sublines.isEmpty()){
			// Positions are handed to the adapter class statically, before the adapter is built.
			SublinesAdapter.setSublinesPositions( Type_Lines.getSublineasPos());
			SublinesAdapter adapter = new SublinesAdapter(getContext(), sublines);
			recyclerView.setAdapter(adapter);

			//hideViewScroll, added once however often the fragment starts
			recyclerView.clearOnScrollListeners();
			recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled( RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);

					// Positive dy hides the shared views and negative dy shows them; a zero dy
					// leaves them unchanged.
					if (dy > 0) {
						ScreenUtils.getInstance().hideViews();
					}
					if (dy < 0) {
						ScreenUtils.getInstance().showViews();
					}
				}
			});

		} else {
			viewFlipper.setDisplayedChild(0);
			View view = getView();
			if(view!=null){
				TextView textView = view.findViewById(R.id.emptyText);
				textView.setText(R.string.loadError);
			}
		}


	}

	@Override
	public void onViewStateRestored( Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		if( savedInstanceState !=null){
			scrollState = savedInstanceState.getParcelable("position");
			// onStart runs after this and reassigns sublines from Type_Lines, so the restored list
			// is replaced.
			sublines = savedInstanceState.getParcelableArrayList("arrayList");
		}
	}

	private void onAlarmClick(View v){
		openOrDownloadPdf();
	}

	private void onLayoutClick(View v){
		openOrDownloadPdf();
	}

	private void openOrDownloadPdf(){
		File root = Environment.getExternalStorageDirectory();
		File file = new File(root + "/Android/data/com.fennenia.tus/" + getPdfFileName());
		if(!file.exists()){
			Context context = getContext();
			if (context == null) {
				return;
			}

			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(R.string.notifyBig));
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Cancelable, so dismissing the dialog with back or an outside tap fires the cancel
			// listener set below.
			progressDialog.setCancelable(true);

			final PdfDownloadTask downloadTask = new PdfDownloadTask(context);
			// execute runs onPreExecute on this thread before returning, so the dialog is already
			// shown when the cancel listener is attached, with no user input processed in between.
			downloadTask.execute(url);

			progressDialog.setOnCancelListener(dialog -> cancelDownload(downloadTask, dialog));
		}else{
			Context context = getContext();
			if (context == null) {
				return;
			}

			Intent intentShareFile = new Intent(Intent.ACTION_VIEW);
			String authority = context.getApplicationContext().getPackageName() + ".provider";
			Uri path = GenericFileProvider.getUriForFile( context, authority, file);
			intentShareFile.setData(path);
			intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			// Up to KitKat the intent flag alone does not reach the viewer, so read access is
			// granted to each matching package explicitly.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
				final PackageManager packageManager = context.getPackageManager();
				List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(intentShareFile, PackageManager.MATCH_DEFAULT_ONLY);
				for (ResolveInfo resolveInfo : resInfoList) {
					String packageName = resolveInfo.activityInfo.packageName;
					context.grantUriPermission(packageName, path, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
			}

			// Starts a viewer only when some app can handle the URI; otherwise the tap does
			// nothing.
			if (intentShareFile.resolveActivity(context.getPackageManager()) != null) {
				context.startActivity(intentShareFile);
			}
		}
	}

	private static void cancelDownload(PdfDownloadTask downloadTask, DialogInterface dialog) {
		// cancel(true) also interrupts the worker; the copy loop checks isCancelled on each chunk,
		// and onCancelled then runs instead of onPostExecute.
		downloadTask.cancel(true);
	}

	@SuppressLint("StaticFieldLeak")
	private class PdfDownloadTask extends AsyncTask<String, Integer, String> {
		private Context context;
		private PowerManager.WakeLock wakeLock;

		PdfDownloadTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// take CPU lock to prevent CPU from going off if the user
			// presses the power button during download
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (powerManager == null) {
				return;
			}
			// Partial lock keeps the CPU running with the screen off; it is released in
			// onPostExecute or onCancelled.
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PdfDownloadTask.class.getName());
			wakeLock.acquire();
			// The dialog is shown only after the lock is acquired.
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// if we get here, length is known, now set indeterminate to false
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgress(progress[0]);
		}

		@Override
		protected String doInBackground(String... sUrl) {
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			try {
				URL url = new URL(sUrl[0]);
				URLConnection conn = FirebasePerfUrlConnection.instrument(url.openConnection());
				connection = (HttpURLConnection) conn;
				connection.connect();
				// expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
				}
				// Returns -1 when the server sends no length, which keeps the dialog
				// indeterminate.
				int fileLength = connection.getContentLength();
				// download the file
				input = connection.getInputStream();
				File root = Environment.getExternalStorageDirectory();
				File myDir = new File(root + "/Android/data/com.fennenia.tus/");
				if (!myDir.exists()) {
					myDir.mkdirs();
				}
				// File drops the trailing slash of myDir when turned to text, so the leading slash
				// of the file name supplies the separator.
				output = new FileOutputStream(myDir + getPdfFileName());

				byte[] data = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					// allow canceling with back button
					if (isCancelled()) {
						input.close();
						return null;
					}
					total += count;
					// publishing the progress....
					if (fileLength > 0) { // only if total length is known
						// total is a long, so total*100 cannot overflow for large files; for
						// example 50,000 of 200,000 bytes publishes 25.
						publishProgress((int) (total * 100 / fileLength));
					}
					output.write(data, 0, count);
				}
			} catch (Exception e) {
				// Any failure, from connecting to writing, becomes a non-null result; a partly
				// written file stays until onPostExecute deletes it.
				return e.toString();
			} finally {
				// Runs on every exit, including the early returns, so streams are closed and the
				// connection is dropped whatever the outcome.
				try {
					if (output != null) {
						output.close();
					}
					if (input != null) {
						input.close();
					}
				} catch (IOException ignored) {
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
			return null;
		}

		/** A download that did not finish leaves no file, so the next tap downloads again. */
		private void deletePartialPdf() {
			new File(Environment.getExternalStorageDirectory() + "/Android/data/com.fennenia.tus/" + getPdfFileName()).delete();
		}

		@Override
		protected void onCancelled(String result) {
			super.onCancelled(result);
			deletePartialPdf();
			// onPostExecute is skipped on cancel, so the lock is released here
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			wakeLock.release();
			progressDialog.dismiss();
			// Non-null means the download failed; the incomplete file is removed so the row keeps
			// offering a download.
			if (result != null) {
				deletePartialPdf();
				if (getView() != null) {
					Snackbar.make(getView(), R.string.downloadError, Snackbar.LENGTH_SHORT).show();
				}
				// These locals shadow the fields and come from preferences; they are non-null only
				// if an earlier download succeeded and saveSchedule ran.
				String url = getSavedUrl();
				String validity = getSavedValidity();

				if (url != null || validity != null) {
					alarmCard.setVisibility(View.GONE);
				}

			} else {
				File root = Environment.getExternalStorageDirectory();
				File file = new File(root + "/Android/data/com.fennenia.tus/" + getPdfFileName());

				// Success is confirmed by the file being present before a viewer is started.
				if (file.exists()) {
					Intent intentShareFile = new Intent(Intent.ACTION_VIEW);
					String authority = context.getApplicationContext().getPackageName() + ".provider";
					Uri path = GenericFileProvider.getUriForFile( context, authority, file);
					intentShareFile.setData(path);
					intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
						final PackageManager packageManager = context.getPackageManager();
						List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(intentShareFile, PackageManager.MATCH_DEFAULT_ONLY);
						for (ResolveInfo resolveInfo : resInfoList) {
							String packageName = resolveInfo.activityInfo.packageName;
							context.grantUriPermission(packageName, path, Intent.FLAG_GRANT_READ_URI_PERMISSION);
						}
					}

					if (intentShareFile.resolveActivity(context.getPackageManager()) != null) {
						context.startActivity(intentShareFile);
					}
					// Here url and validity are the fragment's fields, so preferences record the
					// resource values used for this download.
					saveSchedule(url, validity);
					actionText.setText(R.string.open);
				}
			}
		}
	}

	private String getSavedUrl(){
		Context context = getContext();
		if(context!=null){
			SharedPreferences sharedPref = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
			// Returns null when the key was never saved or the fragment has no context.
			return sharedPref.getString("horario_url", null);
		}
		return null;
	}

	private String getSavedValidity(){
		Context context = getContext();
		if(context!=null){
			SharedPreferences sharedPref = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
			return sharedPref.getString("horario_validez", null);
		}
		return null;
	}

	private void saveSchedule(String url, String validity) {
		Context context = getContext();
		if(context!=null){
			SharedPreferences sharedPref = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("horario_url", url);
			editor.putString("horario_validez", validity);
			// apply writes to disk asynchronously; the in-memory preferences update at once.
			editor.apply();
		}
	}

	private String getPdfFileName(){
		Calendar today = Calendar.getInstance();
		// Calendar months are zero-based, with AUGUST at 7 and OCTOBER at 9, so only August
		// through October give the verano name: September (8) passes both tests, while December
		// (11) fails the second and gets invierno.
		boolean verano = today.get(Calendar.MONTH) >= Calendar.AUGUST;
		boolean invierno = today.get(Calendar.MONTH) <= Calendar.OCTOBER;
		if(verano && invierno){
			return "/horario_verano.pdf";
		} else {
			return "/horario_invierno.pdf";
		}
	}

}
