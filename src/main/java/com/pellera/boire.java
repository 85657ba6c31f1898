/*
 * Lets the user publish a photo to a web site along with a caption, a pseudo, a password, a GPS
 * flag and a type, then opens the site page for that photo. The image URI comes either from a
 * share intent in onCreate or from the gallery picker answered in onActivityResult; both paths set
 * myImage and then call publication, which shows the form and fills in the saved credentials. The
 * Upload button copies the form into the activity's user_* fields and starts BackgroundAsyncTask.
 * That task builds a multipart POST by hand, keeps the reply in cafe and counts failures in check,
 * and onPostExecute reads check and cafe to choose between success and error feedback.
 */
package com.pellera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class boire extends Activity 
{
	/**
	 * onPreExecute resets this to 0 and doHttpUpload adds one per caught exception and per reply
	 * line without "cafe-"; onPostExecute treats any nonzero value as a failed publication.
	 */
	private int check=0; //compteur d'echec de publication
	private Button upload;
	private Spinner spinner_type;
	private CheckBox check_gps;
	private EditText text_caption,text_pseudo,text_password;
	/**
	 * Created in onPreExecute and dismissed in onPostExecute; the inner task and onProgressUpdate
	 * share it through the activity.
	 */
	public ProgressDialog dialog;

	private Uri myImage;
	private Bundle extras;

	private SharedPreferences preferences;

	/**
	 * The Upload click writes the user_* values on the UI thread before execute(), and
	 * doInBackground reads them; cafe is filled from the server reply and appended to the site
	 * address in onPostExecute.
	 */
	private String user_commentaire,user_pseudo,user_password,user_gps,user_type,cafe;

	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult; results for
	 * any other code fall through the switch unhandled.
	 */
	private static final int SELECT_PHOTO = 133774553;

	/**
	 * Must run after myImage is set, because the upload task reads that field; each call inflates
	 * the form again and replaces the current content view.
	 */
	public void publication()
	{
		setContentView(R.layout.imageupload);
		upload = (Button)findViewById(R.id.Upload);
		text_caption = (EditText)findViewById(R.id.Caption);
		text_pseudo = (EditText)findViewById(R.id.pseudo);
		text_password = (EditText)findViewById(R.id.password);
		check_gps = (CheckBox)findViewById(R.id.gps);
		spinner_type = (Spinner)findViewById(R.id.type);
		
		// récupération des informations pseudo et password dans le cache du telephone
		preferences = getPreferences(Context.MODE_PRIVATE);
		// The empty-string defaults mean the fields stay blank until a first Upload has saved
		// values.
		text_pseudo.setText(preferences.getString("user_pseudo",""));
		text_password.setText(preferences.getString("user_password",""));

		//Action générée suite a l'appuye sur le bouton "Upload"
		upload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				user_pseudo=text_pseudo.getText().toString();
				user_password=text_password.getText().toString();

				// Enregistrement des informations pseudo et password dans la memorie cache du telephone
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("user_pseudo", user_pseudo);
				editor.putString("user_password", user_password);
				// commit() writes before the task starts, so the credentials are kept even when
				// the upload then fails.
				editor.commit();

				user_commentaire=text_caption.getText().toString();
				user_gps= Boolean.toString(check_gps.isChecked()); //Conversion en String (true ou false)
				user_type=spinner_type.getSelectedItem().toString();
				// A new task is built on every click because an AsyncTask instance can be executed
				// only once.
				new BackgroundAsyncTask().execute();
			}
		}); 
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		//Récupération de l'image si elle est envoyé par paramètre (URI)
		Intent intent = getIntent();
		extras = intent.getExtras();
		String action = intent.getAction();
		// Si le programme est appelé par une autre application (appareil photo, galerie)
		if (Intent.ACTION_SEND.equals(action))
		{ 
			// When a SEND intent has no EXTRA_STREAM, publication is not called and no form is
			// shown.
			if (extras.containsKey(Intent.EXTRA_STREAM)) 
			{ 
				try 
				{
					myImage=(Uri)extras.getParcelable(Intent.EXTRA_STREAM);
					publication();
				} 
				catch (Exception e) 
				{ 
					// Any failure from the cast or from building the form is only logged.
					Log.e(this.getClass().getName(), e.toString());
				} 
			}  
		}
		// Si le programme est appelé par le programme pour une publication manuelle de photo
		else 
		{
			// Any action other than SEND, including a plain launch, opens an image-only picker
			// whose answer arrives in onActivityResult under SELECT_PHOTO.
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("image/*");
			startActivityForResult(photoPickerIntent, SELECT_PHOTO);
		}
	}	

	//Indique que l'image a été sélectionné dans la galerie photo
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) 
	{
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
		switch(requestCode) 
		{
		case SELECT_PHOTO:
			if(resultCode == RESULT_OK)
			{  
				Uri selectedImage = imageReturnedIntent.getData();
				myImage=selectedImage;
				publication();
			}
			else
			{
				// A cancelled pick leaves no image to publish, so the activity closes.
				finish();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration _newConfig) {

		super.onConfigurationChanged(_newConfig);
	}

	//Envoi du fond de tasse sur le site
	public class BackgroundAsyncTask extends AsyncTask<Void, Integer, Void>
	{
		@Override
		protected void onPostExecute(Void result) 
		{
			dialog.dismiss();

			// Si le téléchargement a realisé avec succes on remercie l'utilisateur sinon on l'informe qu'il y a eu un erreur
			if (check == 0)
			{
				// Success requires that no exception was caught and that every reply line
				// contained "cafe-"; the last such line is the one appended to the address.
				Toast.makeText(boire.this, "Fond de Tasse publié ;)", Toast.LENGTH_SHORT).show();
				//Petit effet vibration pour avertir que l'utilisateur que la publication a été réalisé 
				((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(300);
				
				//Ouverture du site sur la page où se trouve la photo
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.cup-photos.example/"+cafe));
				startActivity(browserIntent);
				
				//Fermeture de l'application
				finish();
				
			}
			// On informe l'utilisateur qu'il y a eu une erreur de connection
			else
			{
				// The form stays open, so the user can press Upload again; onPreExecute then
				// clears the counter.
				Toast.makeText(boire.this, "Erreur de publication.", Toast.LENGTH_SHORT).show();
			}
		}
		//Initialisation de la progression
		protected void onPreExecute() 
		{
			// Clears the count from a previous attempt so an old failure cannot block a new
			// success.
			check=0;
			dialog = new ProgressDialog(boire.this);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMessage("Publication en cours ...");
			dialog.setCancelable(false);
			dialog.show();
		}
		// Envoi de la photo sur le site
		protected Void doInBackground(Void... unused) 
		{
			// Runs on the background thread; errors are recorded in check rather than thrown, so
			// onPostExecute always runs.
			doHttpUpload(myImage,user_commentaire,user_pseudo,user_password,user_gps,user_type);
			return null; 
		}
		//Mise a jour de la progression
		protected void onProgressUpdate(Integer... args) 
		{
			// Mis à jour du Progress Dialog dans l'UI thread
			dialog.setProgress(args[0]);
			// Values come from publishProgress in the upload loop, as percentages.
			Log.i(this.getClass().getSimpleName(),"PROGRESSiON"+args[0]);
		}
		// Les Toast doivent être affichés depuis le thread UI
		private void afficherToast(final String message)
		{
			// doHttpUpload runs off the UI thread, so toasts must be posted back to it.
			runOnUiThread(new Runnable() {
				public void run()
				{
					Toast.makeText(boire.this, message, Toast.LENGTH_SHORT).show();
				}
			});
		}
		/**
		 * Writes each text field as a part: "--" plus boundary, a Content-Disposition header, a
		 * blank line, then the URL-encoded value. The image part follows, then the closing
		 * "--boundary--". The first try sends the request and the second reads the reply; the
		 * second runs even when the first failed.
		 */
		public void doHttpUpload(Uri myImage, String post_commentaire, String post_pseudo, String post_password, String post_gps, String post_type) 
		{ 
			String lineEnd = "\r\n"; 
			String twoHyphens = "--"; 
			String boundary = "*****"; 
			String photofile = null; 
			String filename = null;

			int bufferSize; 
			String urlString ="http://www.cup-photos.example/upload_mobile.php"; 
			HttpURLConnection conn = null; 
			InputStream fis = null;
			// Si l'URI de l'image n'est pas nul
			if(myImage!=null)
			{
				// The part always carries this fixed file name; the display name queried below is
				// only logged.
				filename="photo.jpg";
				String [] projection={MediaStore.Images.Media.DATA,MediaStore.Images.Media.DISPLAY_NAME};
				ContentResolver cr = getContentResolver();
				// The DATA and DISPLAY_NAME columns read here are used only in the log.
				Cursor c = cr.query(myImage, projection, null, null, null);
				if(c!=null && c.moveToFirst()){
					String pathfile = c.getString(0);
					photofile = c.getString(1);
					Log.i(this.getClass().getSimpleName(),"Data : "+pathfile);
					Log.i(this.getClass().getSimpleName(),"Display name : "+photofile);					
				}
				if(c!=null) c.close();
				// Ouverture du flux de l'image
				try {
					// This stream only checks that the image can be opened; if it cannot, a toast
					// is shown and the method still goes on to the request. The bytes that are
					// sent come from the second stream opened below.
					fis = getContentResolver().openInputStream(myImage);
					// Lecture du flux
					try {
						fis.available();
						// Si impossible, on journalise l'erreur
					} catch (IOException e) {
						e.printStackTrace();
						Log.i(this.getClass().getSimpleName(),"echec de lecture de la photo");
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					afficherToast("echec de lecture de la photo ");
					Log.i(this.getClass().getSimpleName(),"echec de lecture de la photo");
				}
			}
			// Si l'URI de l'image est nul
			else
			{
				Log.i(this.getClass().getSimpleName(),"myImage is null");
			}
			// Mise en forme des donnees à envoyer
			try 
			{ 
				// ------------------ CLIENT REQUEST 
				URL url = new URL(urlString); 
				// Ouverture d'une connection HTTP
				conn = (HttpURLConnection) url.openConnection(); 
				// Permission pour envoyer et recevoir des donnees
				conn.setDoOutput(true); 
				conn.setDoInput(true); 
				conn.setRequestMethod("POST"); 
				conn.setRequestProperty("Connection", "Keep-Alive"); 
				// This boundary must match the one written between the parts.
				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary); 
				// Envoi de donnees
				DataOutputStream dos = new DataOutputStream( conn.getOutputStream() );
				// On indique que la requete vient de android.
				dos.writeBytes(twoHyphens + boundary + lineEnd); 
				dos.writeBytes("Content-Disposition: form-data; name=\"android\"" + lineEnd); 
				dos.writeBytes(lineEnd);
				dos.writeBytes("ANDROID");
				dos.writeBytes(lineEnd); 
				//Envoi du commentaire
				dos.writeBytes(twoHyphens + boundary + lineEnd); 
				dos.writeBytes("Content-Disposition: form-data; name=\"commentaire\"" + lineEnd); 
				dos.writeBytes(lineEnd); 
				// Values are URL-encoded before writing, so a space in the caption reaches the
				// server as "+".
				dos.writeBytes(URLEncoder.encode(post_commentaire, "UTF-8"));
				dos.writeBytes(lineEnd); 
				//Envoi du pseudo
				dos.writeBytes(twoHyphens + boundary + lineEnd); 
				dos.writeBytes("Content-Disposition: form-data; name=\"pseudo\"" + lineEnd);
				dos.writeBytes(lineEnd); 
				dos.writeBytes(URLEncoder.encode(post_pseudo, "UTF-8"));
				dos.writeBytes(lineEnd);
				//Envoi du password
				dos.writeBytes(twoHyphens + boundary + lineEnd); 
				dos.writeBytes("Content-Disposition: form-data; name=\"password\""+ lineEnd); 
				dos.writeBytes(lineEnd); 
				dos.writeBytes(URLEncoder.encode(post_password, "UTF-8"));
				dos.writeBytes(lineEnd);
				//Envoi du gps
				dos.writeBytes(twoHyphens + boundary + lineEnd); 
				dos.writeBytes("Content-Disposition: form-data; name=\"gps\"" + lineEnd); 
				dos.writeBytes(lineEnd); 
				dos.writeBytes(URLEncoder.encode(post_gps, "UTF-8"));
				dos.writeBytes(lineEnd);
				//Envoi du type
				dos.writeBytes(twoHyphens + boundary + lineEnd); 
				dos.writeBytes("Content-Disposition: form-data; name=\"type\"" + lineEnd); 
				dos.writeBytes(lineEnd); 
				dos.writeBytes(URLEncoder.encode(post_type, "UTF-8"));
				dos.writeBytes(lineEnd);
				//Et enfin on envoi l'image
				dos.writeBytes(twoHyphens + boundary + lineEnd); 
				Log.i(this.getClass().getSimpleName(),"Display name : "+photofile);
				Log.i(this.getClass().getSimpleName(),"Filename : "+filename);
				dos.writeBytes("Content-Disposition: form-data; name=\"upload_field\";filename=\""+ filename +"\"" + lineEnd); 
				dos.writeBytes(lineEnd);
				Log.i(this.getClass().getSimpleName(),"Headers are written");
				// Ouverture du flux du fichier a envoyer et envoi
				ContentResolver cr = getContentResolver();
				InputStream is = cr.openInputStream(myImage);
				int ossize=0, progression;
				// available() is used as the total size for the percentage.
				int size = is.available();
				Log.i(this.getClass().getSimpleName(),"SIZE"+size);
				// create a buffer of 16 KB
				bufferSize = 16 * 1024;
				byte[] data = new byte[bufferSize]; 
				int nRead = 0;   
				while((nRead = is.read(data, 0, data.length)) != -1)
				{    
					dos.write(data, 0, nRead);  
					ossize=dos.size();
					// dos.size() also counts the text parts already written; for example, 50000
					// bytes written against a size of 100000 gives round(0.5 × 100) = 50.
					progression=Math.round(((float) ossize/size)*100);
					Log.i(this.getClass().getSimpleName(),"PROGRESSiON"+progression+"OSSIZE"+ossize+"SIZE"+size);
					this.publishProgress(progression);
				}
				// The closing boundary must come after all image bytes, and the blank line before
				// it ends the file part.
				dos.flush();
				dos.writeBytes(lineEnd); 
				dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd); 
				Log.e(this.getClass().getSimpleName(),"WAZAAAAAAAAAAAAAAAAAAAAAAAAAAAAA");
				// close streams 
				fis.close(); 
				is.close();
				dos.flush(); 
				dos.close(); 
				Log.e("fileUpload", "File is written on the queue");

			} 
			//En cas d'echec on informe l'utilisateur
			catch (MalformedURLException e) 
			{ 
				e.printStackTrace(); 
				afficherToast("Echec de connexion au site web ");
				Log.i(this.getClass().getSimpleName(),"Echec de connexion au site web 1");
				check++;
			} 
			catch (IOException e) 
			{ 
				e.printStackTrace();
				afficherToast("Echec de connexion au site web ");
				Log.i(this.getClass().getSimpleName(),"Echec de connexion au site web 2");
				check++;
			}
			// Ouverture du flux de la reponse du site.
			try
			{ 
				// Reading the input stream makes the connection return the server's reply. For a
				// reply of "OK" then "cafe-12", cafe becomes "cafe-12" but check rises to 1, so
				// the upload is still reported as failed.
				BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				Log.i(this.getClass().getSimpleName(),"try HTTP reponse");
				String httpResponse;
				// Recuperation de la reponse du site
				while ((httpResponse = rd.readLine()) != null)
				{
					Log.i(this.getClass().getSimpleName(),"HTTP reponse= "+httpResponse);
					// Si la reponse contient cafe- alors la publication a ete un succes
					if(httpResponse.contains("cafe-"))
					{
						cafe=httpResponse;
					}
					// Sinon, la ligne compte comme un echec
					else
					{
						check++;
					}
				} 
				Log.e(this.getClass().getSimpleName(),"WAZAAAAAAAAAAAAAAAAAAAAAAAAAAAAA2");
				// On ferme le flux
				rd.close();
			} 
			catch (IOException ioex)
			{ 
				Log.e("HttpUploader", "error: " + ioex.getMessage(), ioex);
				ioex.printStackTrace();
				afficherToast("Echec de lecture de la réponse du site web ");
				Log.i(this.getClass().getSimpleName(),"Echec de lecture de la réponse du site web");
				// A failure to read the reply also counts toward check, even if the photo was
				// sent.
				check++;
			} 
		} 
	}
}
