// Stand-in for the card service (api.cardservice.example, app.cardservice.example), which can't be had here.
package cardservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small working card service on https://127.0.0.1:443, as described in cardservice.md.
 * POST / is the api host (form field "act" picks the operation), GET / is the app host's login
 * check. Data comes from data.json beside this file; changes (email, newsletter, push flags,
 * messages) are kept in memory until the next start() or stop().
 */
public final class CardServiceServer
{
	private static final String DATA_FILE = "stubs/cardservice/cardservice/data.json";
	private static final String KEY_STORE = "stubs/cardservice.p12";
	private static final char[] PASSWORD = "cardservice".toCharArray();
	private static final int PORT = 443;

	/** The running server of this class's copy (see start()). */
	private static CardServiceServer running;

	/** Set when this object stands for the server of another class loader's copy. */
	private final Object delegate;

	private HttpsServer server;
	private ExecutorService executor;

	// state, guarded by this
	private final Map<String, JSONObject> customers = new HashMap<>();
	private final Map<String, Boolean> pushFlags = new HashMap<>();
	private final List<String[]> messages = new ArrayList<>();
	private JSONObject data;

	private CardServiceServer(Object delegate)
	{
		this.delegate = delegate;
	}

	/**
	 * Starts the one server of this JVM, or resets its state to the data file if it runs already.
	 */
	public static CardServiceServer start()
	{
		// Robolectric loads test classes once per sandbox class loader. So that they all share one
		// server on port 443, the copy in the system class loader (if it has one) does the work.
		Class<?> shared = sharedClass();
		if(shared != CardServiceServer.class)
			return new CardServiceServer(call(shared, null, "start"));

		synchronized(CardServiceServer.class)
		{
			try
			{
				if(running == null)
				{
					CardServiceServer s = new CardServiceServer(null);
					s.reset();
					s.listen();
					running = s;
				}
				else
				{
					running.reset();
				}
				return running;
			}
			catch(Exception e)
			{
				throw new IllegalStateException("Card service stand-in could not start: " + e, e);
			}
		}
	}

	/** Stops the server and frees port 443; a later start() starts a fresh one. */
	public void stop()
	{
		if(delegate != null)
		{
			call(delegate.getClass(), delegate, "stop");
			return;
		}
		synchronized(CardServiceServer.class)
		{
			if(running != this)
				return;
			running = null;
			server.stop(0);
			executor.shutdownNow();
		}
	}

	/** The messages received by act=6, oldest first, each as {pan, typ, txt}. */
	@SuppressWarnings("unchecked")
	public List<String[]> messages()
	{
		if(delegate != null)
			return (List<String[]>) call(delegate.getClass(), delegate, "messages");
		synchronized(this)
		{
			return new ArrayList<>(messages);
		}
	}

	public static void main(String[] args) throws Exception
	{
		start();
		System.out.println("Card service stand-in listening on https://127.0.0.1:" + PORT + "/ (data: " + file(DATA_FILE) + ")");
		Thread.currentThread().join();
	}

	//	----------------------------------------
	//	setup
	//	----------------------------------------

	private static Class<?> sharedClass()
	{
		try
		{
			return Class.forName(CardServiceServer.class.getName(), true, ClassLoader.getSystemClassLoader());
		}
		catch(ClassNotFoundException e)
		{
			return CardServiceServer.class;
		}
	}

	private static Object call(Class<?> c, Object target, String method)
	{
		try
		{
			return c.getMethod(method).invoke(target);
		}
		catch(InvocationTargetException e)
		{
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
		}
		catch(ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Paths are relative to the project root, which is where Maven runs tests. */
	private static Path file(String path)
	{
		return Paths.get(System.getProperty("user.dir")).resolve(path);
	}

	private synchronized void reset() throws IOException, JSONException
	{
		data = new JSONObject(new String(Files.readAllBytes(file(DATA_FILE)), StandardCharsets.UTF_8));
		customers.clear();
		JSONArray list = data.getJSONArray("KUNDEN");
		for(int i = 0; i < list.length(); i++)
			customers.put(list.getJSONObject(i).getString("PAN"), list.getJSONObject(i));
		pushFlags.clear();
		messages.clear();
	}

	private void listen() throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try(InputStream in = Files.newInputStream(file(KEY_STORE)))
		{
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "cardservice");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		// The dispatcher thread inherits daemon status from the thread that starts it, so a
		// forgotten server never keeps a test JVM alive.
		Thread starter = new Thread(server::start);
		starter.setDaemon(true);
		starter.start();
		starter.join();
	}

	//	----------------------------------------
	//	requests
	//	----------------------------------------

	/** A failed request: HTTP status plus the ERROR object's NUMBER and German MESSAGE. */
	private static class Failure extends Exception
	{
		private static final long serialVersionUID = 1L;
		final int status;
		final int number;

		Failure(int status, int number, String message)
		{
			super(message);
			this.status = status;
			this.number = number;
		}
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		int status = 200;
		String body;
		try
		{
			String method = exchange.getRequestMethod();
			if(!"/".equals(exchange.getRequestURI().getPath()))
				throw new Failure(404, 1, "Unbekannte Adresse");
			else if("POST".equals(method))
				body = api(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
			else if("GET".equals(method))
				body = login(parse(exchange.getRequestURI().getRawQuery()));
			else
				throw new Failure(405, 1, "Unbekannte Anfrage");
		}
		catch(Failure f)
		{
			status = f.status;
			body = error(f.number, f.getMessage());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			status = 500;
			body = error(99, "Interner Fehler");
		}

		// toString() escapes line breaks inside texts, so the body is one line
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		// no keep-alive, so that a client never reuses a connection to a stopped server
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(status, bytes.length);
		try(OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	private static String error(int number, String message)
	{
		try
		{
			return new JSONObject().put("ERROR", new JSONObject().put("NUMBER", number).put("MESSAGE", message)).toString();
		}
		catch(JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for(int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** name=value&... with URL-encoded UTF-8 parts; the first of repeated names wins. */
	private static Map<String, String> parse(String text) throws IOException
	{
		Map<String, String> fields = new HashMap<>();
		if(text == null || text.isEmpty())
			return fields;
		for(String pair : text.split("&"))
		{
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			fields.putIfAbsent(name, value);
		}
		return fields;
	}

	private static String field(Map<String, String> fields, String name)
	{
		String value = fields.get(name);
		return value == null ? "" : value;
	}

	/** POST on api.cardservice.example. */
	private synchronized String api(Map<String, String> f) throws Failure, JSONException
	{
		if(field(f, "key").isEmpty() || !"1".equals(field(f, "ver")))
			throw new Failure(400, 1, "Ungültige Anfrage: Schlüssel oder Version fehlt");

		switch(field(f, "act"))
		{
			case "1":
				return cardAndAccount(f);
			case "2":
				return new JSONObject().put("AKZEPTANZSTELLEN", data.getJSONArray("AKZEPTANZSTELLEN")).toString();
			case "3":
				return new JSONObject().put("ANGEBOTE", data.getJSONArray("ANGEBOTE")).toString();
			case "4":
				return new JSONObject().put("NEWS", data.getJSONArray("NEWS")).toString();
			case "5":
				return new JSONObject().put("VERANSTALTUNGEN", data.getJSONArray("VERANSTALTUNGEN")).toString();
			case "6":
			{
				JSONObject customer = customer(field(f, "pan"));
				String txt = field(f, "txt");
				if(txt.trim().isEmpty())
					throw new Failure(400, 4, "Die Nachricht darf nicht leer sein");
				messages.add(new String[]{customer.getString("PAN"), field(f, "typ"), txt});
				return JSONObject.quote("OK");
			}
			case "7":
			{
				JSONObject customer = customer(field(f, "pan"));
				customer.put("Email", field(f, "ema"));
				customer.put("Newsletter", flag(f, "nwl"));
				return JSONObject.quote("OK");
			}
			case "8":
				pushFlags.put(field(f, "dtk"), flag(f, "pun"));
				return JSONObject.quote("OK");
			case "9":
				return new JSONObject().put("VORTEILE", data.getJSONArray("VORTEILE")).toString();
			default:
				throw new Failure(400, 5, "Unbekannte Aktion");
		}
	}

	private JSONObject customer(String pan) throws Failure
	{
		JSONObject customer = customers.get(pan);
		if(customer == null)
			throw new Failure(404, 2, "Karte nicht gefunden");
		return customer;
	}

	private static boolean flag(Map<String, String> f, String name) throws Failure
	{
		String value = field(f, name);
		if(!"1".equals(value) && !"0".equals(value))
			throw new Failure(400, 1, "Ungültiger Wert für " + name);
		return "1".equals(value);
	}

	/** act=1: the customer, the balance computed from the transactions, the device's push flag. */
	private String cardAndAccount(Map<String, String> f) throws Failure, JSONException
	{
		JSONObject customer = customer(field(f, "pan"));
		if(!customer.getString("PLZ").equals(field(f, "plz")) || !customer.getString("Geburtsdatum").equals(field(f, "dat")))
			throw new Failure(403, 3, "PLZ oder Geburtsdatum falsch");

		JSONArray transactions = customer.getJSONArray("TRANSAKTIONEN");
		int points = 0;
		BigDecimal euro = BigDecimal.ZERO;
		for(int i = 0; i < transactions.length(); i++)
		{
			JSONObject t = transactions.getJSONObject(i);
			points += t.getInt("Punkte");
			euro = euro.add(new BigDecimal(t.getString("Umsatz").replace(".", "").replace(',', '.')));
		}

		Boolean push = pushFlags.get(field(f, "dtk"));
		return new JSONObject()
				.put("KUNDE", new JSONObject()
						.put("Vorname", customer.getString("Vorname"))
						.put("Nachname", customer.getString("Nachname"))
						.put("Email", customer.getString("Email"))
						.put("Newsletter", customer.getBoolean("Newsletter"))
						.put("Kontostand", new JSONObject()
								.put("Euro", String.format(Locale.GERMANY, "%,.2f", euro))
								.put("Punkte", points)))
				.put("KARTE", new JSONObject().put("QRCode", customer.getString("PAN")))
				.put("DEVICE", new JSONObject().put("PushNachrichten", push != null && push))
				.put("TRANSAKTIONEN", new JSONArray().put(transactions))
				.toString();
	}

	/** GET on app.cardservice.example: "Number" 0 accepted, 1 invalid parameters, 2 card not found, 3 wrong PIN or PLZ. */
	private synchronized String login(Map<String, String> q) throws JSONException
	{
		JSONObject answer = new JSONObject();
		JSONObject customer = customers.get(field(q, "PAN"));
		if(field(q, "APP").isEmpty() || field(q, "PAN").isEmpty() || field(q, "PIN").isEmpty() || field(q, "PLZ").isEmpty())
			answer.put("Number", 1).put("Message", "Ungültige Parameter");
		else if(customer == null)
			answer.put("Number", 2).put("Message", "Karte nicht gefunden");
		else if(!customer.getString("Geburtsdatum").equals(field(q, "PIN")) || !customer.getString("PLZ").equals(field(q, "PLZ")))
			answer.put("Number", 3).put("Message", "PIN oder PLZ falsch");
		else
			answer.put("Number", 0).put("Message", "OK")
					.put("PAN", customer.getString("PAN"))
					.put("Vorname", customer.getString("Vorname"))
					.put("Nachname", customer.getString("Nachname"));
		return answer.toString();
	}
}
