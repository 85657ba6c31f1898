/*
 * Tests boire's upload against a local SitePublication server. Each test fills the shared-photo
 * form, clicks Upload and waits for the dialog to close. It then checks what the server stored and
 * what the activity showed, vibrated, opened or finished. Each test gets a new photo and an empty
 * folder.
 */
package com.pellera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.SitePublication;

// Publication sur le site de remplacement : succès, échecs, nouvel essai, identifiants retenus
@RunWith(RobolectricTestRunner.class)
public class PublicationTest
{
	@Rule public TemporaryFolder temp = new TemporaryFolder();
	private HttpServer site;
	private Path entrees;
	private File photo;
	/**
	 * Filled with i*7 cut to a byte, so all 256 values occur and the byte-exact check catches any
	 * change in transit.
	 */
	private final byte[] octets = new byte[40000];

	@Before
	public void demarrer() throws Exception
	{
		for (int i = 0; i < octets.length; i++) octets[i] = (byte) (i * 7);
		photo = temp.newFile("tasse.jpg");
		Files.write(photo.toPath(), octets);
		entrees = temp.newFolder("site").toPath();
		// Port 0 lets the system pick a free port; the real one is read back for the proxy.
		site = SitePublication.demarrer(0, entrees);
		// L'URL du code reste : le proxy de la JVM mène au remplaçant
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + site.getAddress().getPort());
	}

	@After
	public void arreter()
	{
		site.stop(0);
	}

	private boire ouvrir()
	{
		return Robolectric.buildActivity(boire.class, BoireTest.partage(Uri.fromFile(photo))).setup().get();
	}

	private boire formulaire(String pseudo, String password)
	{
		boire activite = ouvrir();
		texte(activite, R.id.pseudo).setText(pseudo);
		texte(activite, R.id.password).setText(password);
		return activite;
	}

	private static EditText texte(boire activite, int id)
	{
		return (EditText) activite.findViewById(id);
	}

	private static void publier(boire activite) throws InterruptedException
	{
		activite.findViewById(R.id.Upload).performClick();
		// Polls at most 1000 rounds of 10 ms, about ten seconds, while the dialog shows, idling
		// the main looper each round so work posted to the main thread runs before the assertions;
		// if the dialog never shows, the loop ends at once.
		for (int i = 0; i < 1000 && activite.dialog.isShowing(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void laPhotoEtLeFormulaireSontPublies() throws Exception
	{
		boire activite = formulaire("Jean", "secret");
		texte(activite, R.id.Caption).setText("Un bon café");
		((CheckBox) activite.findViewById(R.id.gps)).setChecked(true);
		((Spinner) activite.findViewById(R.id.type)).setSelection(1);
		publier(activite);
		// The folder starts empty, so the server numbers the first accepted upload 1.
		assertArrayEquals(octets, Files.readAllBytes(entrees.resolve("1.jpg")));
		// Lines keep the order of the parts as the server read them; spinner item 1 must send Mug.
		assertEquals(List.of("android=ANDROID", "commentaire=Un bon café", "pseudo=Jean", "password=secret", "gps=true", "type=Mug"),
				Files.readAllLines(entrees.resolve("1.txt")));
		assertEquals("Fond de Tasse publié ;)", ShadowToast.getTextOfLatestToast());
		assertEquals(300, shadowOf((Vibrator) activite.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		Intent navigateur = shadowOf(activite).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, navigateur.getAction());
		// The page is expected to be built from the server reply cafe-1.
		assertEquals("http://www.cup-photos.example/cafe-1", navigateur.getDataString());
		assertTrue(activite.isFinishing());
	}

	@Test
	public void lePseudoEtLeMotDePasseSontRetenus() throws Exception
	{
		publier(formulaire("Jean", "secret"));
		boire suivante = ouvrir();
		assertEquals("Jean", texte(suivante, R.id.pseudo).getText().toString());
		assertEquals("secret", texte(suivante, R.id.password).getText().toString());
	}

	@Test
	public void unRefusLaisseLeFormulairePourUnNouvelEssai() throws Exception
	{
		// An empty pseudo draws a refusal line instead of cafe-N, and the server writes no file.
		boire activite = formulaire("", "secret");
		publier(activite);
		assertEquals("Erreur de publication.", ShadowToast.getTextOfLatestToast());
		assertFalse(activite.isFinishing());
		assertEquals(0, entrees.toFile().list().length);
		// The same activity proves the form and Upload button still work after a refusal.
		texte(activite, R.id.pseudo).setText("Jean");
		publier(activite);
		assertEquals("Fond de Tasse publié ;)", ShadowToast.getTextOfLatestToast());
		assertTrue(activite.isFinishing());
	}

	@Test
	public void unSiteInjoignableDonneUneErreur() throws Exception
	{
		site.stop(0);
		boire activite = formulaire("Jean", "secret");
		publier(activite);
		// showedToast searches all toasts shown, so the connection message must come before the
		// error, which is the latest.
		assertTrue(ShadowToast.showedToast("Echec de connexion au site web "));
		assertEquals("Erreur de publication.", ShadowToast.getTextOfLatestToast());
		assertFalse(activite.isFinishing());
	}
}
