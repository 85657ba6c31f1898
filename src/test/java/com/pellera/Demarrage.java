/*
 * Starts boire on a share of the photo named by the photo system property, draws its window into a
 * real bitmap and writes it out as a PNG, so the screen can be viewed without a device.
 */
package com.pellera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Lanceur, hors des tests : mvn test -Dtest=Demarrage -Dphoto=<photo>
// Démarre boire sur le partage de la photo et enregistre l'écran dans target/ecran.png
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Demarrage
{
	@Test
	public void demarrer() throws Exception
	{
		// Without -Dphoto the property is null and the File constructor throws
		// NullPointerException.
		Uri photo = Uri.fromFile(new File(System.getProperty("photo")));
		// visible() attaches and lays out the window so the decor view has a size; createBitmap
		// rejects a zero width or height.
		View ecran = Robolectric.buildActivity(boire.class, BoireTest.partage(photo)).setup().visible().get().getWindow().getDecorView();
		Bitmap image = Bitmap.createBitmap(ecran.getWidth(), ecran.getHeight(), Bitmap.Config.ARGB_8888);
		ecran.draw(new Canvas(image));
		try (FileOutputStream sortie = new FileOutputStream("target/ecran.png"))
		{
			image.compress(Bitmap.CompressFormat.PNG, 100, sortie);
		}
		System.out.println("Écran enregistré : target/ecran.png");
	}
}
