// Remplaçant du script upload_mobile.php du site, qu'on ne peut pas avoir ici.
// Il lit le formulaire multipart envoyé par boire.doHttpUpload, garde la photo et les champs
// dans son dossier (N.jpg et N.txt) et répond « cafe-N », ou une ligne de refus.
// Lancement : java stubs/SitePublication.java <port> <dossier>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SitePublication
{
	private static final Pattern NOM = Pattern.compile("name=\"([^\"]*)\"");

	public static HttpServer demarrer(int port, Path dossier) throws IOException
	{
		Files.createDirectories(dossier);
		AtomicInteger compteur = new AtomicInteger(dossier.toFile().list().length / 2);
		HttpServer serveur = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		serveur.createContext("/upload_mobile.php", echange -> repondre(echange, dossier, compteur));
		serveur.start();
		return serveur;
	}

	private static void repondre(HttpExchange echange, Path dossier, AtomicInteger compteur) throws IOException
	{
		String type = echange.getRequestHeaders().getFirst("Content-Type");
		String corps = new String(echange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String pseudo = "", password = "";
		byte[] photo = new byte[0];
		List<String> champs = new ArrayList<>();
		// Chaque partie : en-têtes, ligne vide, contenu ; le séparateur vient du Content-Type
		for (String partie : corps.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9))))
		{
			int fin = partie.indexOf("\r\n\r\n");
			Matcher nom = NOM.matcher(partie);
			if (fin < 0 || !nom.find())
				continue;
			String contenu = partie.substring(fin + 4, partie.lastIndexOf("\r\n"));
			if (partie.substring(0, fin).contains("filename="))
				photo = contenu.getBytes(StandardCharsets.ISO_8859_1);
			else
			{
				String valeur = URLDecoder.decode(contenu, StandardCharsets.UTF_8);
				champs.add(nom.group(1) + "=" + valeur);
				if (nom.group(1).equals("pseudo")) pseudo = valeur;
				if (nom.group(1).equals("password")) password = valeur;
			}
		}
		String reponse;
		if (pseudo.isEmpty() || password.isEmpty() || photo.length == 0)
			reponse = "Publication refusee : pseudo, mot de passe ou photo manquant";
		else
		{
			int n = compteur.incrementAndGet();
			Files.write(dossier.resolve(n + ".jpg"), photo);
			Files.write(dossier.resolve(n + ".txt"), champs, StandardCharsets.UTF_8);
			reponse = "cafe-" + n;
		}
		byte[] octets = (reponse + "\n").getBytes(StandardCharsets.UTF_8);
		echange.sendResponseHeaders(200, octets.length);
		try (OutputStream sortie = echange.getResponseBody())
		{
			sortie.write(octets);
		}
	}

	public static void main(String[] args) throws IOException
	{
		demarrer(Integer.parseInt(args[0]), Path.of(args[1]));
		System.out.println("Site de remplacement sur le port " + args[0]);
	}
}
