/*
 * Runs boire under Robolectric through three entry paths. A launcher start must ask a gallery for
 * an image, then show the form, or close if the pick is cancelled. A shared JPEG must open the
 * form directly, and a rotation must keep both the activity and the typed caption. partage builds
 * the share intent that the other test classes also start from.
 */
package com.pellera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

// Démarrage depuis le lanceur, partage d'une photo, rotation
@RunWith(RobolectricTestRunner.class)
public class BoireTest
{
	static final Uri PHOTO = Uri.parse("file:///sdcard/tasse.jpg");

	// Le partage d'une photo, tel qu'une galerie l'envoie
	static Intent partage(Uri photo)
	{
		return new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo);
	}

	private boire lanceur()
	{
		// The manifest's launch intent makes the start look like a launcher tap rather than a
		// share.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.pellera");
		return Robolectric.buildActivity(boire.class, intent).setup().get();
	}

	@Test
	public void leLanceurOuvreLaGaleriePuisLeFormulaire()
	{
		boire activite = lanceur();
		ShadowActivity ombre = shadowOf(activite);
		// The shadow queues activities started for a result; if boire asked for none, this is null
		// and reading intent throws.
		Intent choix = ombre.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, choix.getAction());
		assertEquals("image/*", choix.getType());
		ombre.receiveResult(choix, Activity.RESULT_OK, new Intent().setData(PHOTO));
		assertNotNull(activite.findViewById(R.id.Upload));

		// A fresh activity checks the cancel branch, where the picker returns null data.
		activite = lanceur();
		ombre = shadowOf(activite);
		ombre.receiveResult(ombre.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(activite.isFinishing());
	}

	@Test
	public void unPartageDImageOuvreLeFormulaire()
	{
		// The manifest filter must resolve an image/jpeg SEND to boire first.
		assertEquals(boire.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(partage(PHOTO), 0).get(0).activityInfo.name);
		boire activite = Robolectric.buildActivity(boire.class, partage(PHOTO)).setup().get();
		assertNotNull(activite.findViewById(R.id.Caption));
		// A share already carries the photo, so no picker may be started.
		assertNull(shadowOf(activite).getNextStartedActivity());
	}

	@Test
	public void laRotationGardeLeFormulaire()
	{
		ActivityController<boire> controleur = Robolectric.buildActivity(boire.class, partage(PHOTO)).setup();
		boire activite = controleur.get();
		((EditText) activite.findViewById(R.id.Caption)).setText("Un bon café");
		Configuration paysage = new Configuration(activite.getResources().getConfiguration());
		paysage.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controleur.configurationChange(paysage);
		// The same instance means the change reached the running activity instead of recreating
		// it.
		assertSame(activite, controleur.get());
		assertEquals("Un bon café", ((EditText) activite.findViewById(R.id.Caption)).getText().toString());
	}
}
