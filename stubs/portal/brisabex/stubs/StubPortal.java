/*
 * Stub portal: a small working stand-in for the top-up portal and the monitor servers, for tests
 * and tries on this machine. One HTTP server on 127.0.0.1 keeps its data in memory, seeded from
 * stubs/portal/seed.txt; every call is checked against the user and password it carries, and each
 * answer is computed from the request and the state. It answers each operation only at the path
 * the app posts it to, in the SOAP version of the request, in the shape the app reads.
 */
package brisabex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubPortal {
	public static final String INDEX = "/portal/ws/index.asmx";
	public static final String MACHINE = "/portal/ventas/machine.asmx";
	public static final String TRANSACT = "/portal/transact.asmx";
	public static final String EXECUTE = "/monitor/Modules/Execute.asmx";

	public static class User { public int id, entity, usertype; public String name, password; }
	public static class Entity { public int id, parent; public String name, phone, bolsa; public Map<Integer, Double> balances = new TreeMap<Integer, Double>(); }
	public static class Operator { public int id; public String name, accountName, accountRegex; }
	public static class Product { public String sku, name, info, regex; public double monto, costo; public int opid, stype; }
	public static class Bank { public int id, entity; public String account, bank; }
	public static class Sale { public long id; public String request, user, date, cia, account, res, aut, description; public double amount; public int rcode; }
	public static class Notice { public String user, date, bank, account, reference, amount; }

	public final Map<String, User> users = new LinkedHashMap<String, User>();
	public final Map<Integer, Entity> entities = new LinkedHashMap<Integer, Entity>();
	public final Map<Integer, Operator> operators = new LinkedHashMap<Integer, Operator>();
	public final Map<String, Product> products = new LinkedHashMap<String, Product>();
	public final List<Bank> banks = new ArrayList<Bank>();
	/** Sales by request id, and the request ids handed out with the user they were given to. */
	public final Map<String, Sale> sales = new LinkedHashMap<String, Sale>();
	public final Map<String, String> requests = new LinkedHashMap<String, String>();
	public final List<Notice> notices = new ArrayList<Notice>();
	public final List<Map<String, String>> transfers = new ArrayList<Map<String, String>>();
	/** What the monitor's Execute service received, one map of fields a call. */
	public final List<Map<String, String>> executed = new ArrayList<Map<String, String>>();

	private HttpServer m_server;
	private long m_nextId = 1000;

	/** Starts on 127.0.0.1 at the port given (0: any free one), seeded from stubs/portal/seed.txt. */
	public static StubPortal Start(int port) throws IOException
	{
		StubPortal portal = new StubPortal();
		portal.Seed(Paths.get(System.getProperty("user.dir"), "stubs", "portal", "seed.txt"));
		portal.m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		for (String path : new String[] { INDEX, MACHINE, TRANSACT, EXECUTE })
			portal.m_server.createContext(path, portal::Handle);
		portal.m_server.start();
		return portal;
	}

	public void Stop()
	{
		m_server.stop(0);
	}

	public String PortalUrl()
	{
		return "http://127.0.0.1:" + m_server.getAddress().getPort() + "/portal";
	}

	public String MonitorUrl()
	{
		return "http://127.0.0.1:" + m_server.getAddress().getPort() + EXECUTE;
	}

	public synchronized double Balance(int entity, int opid)
	{
		Double balance = entities.get(entity).balances.get(opid);
		return balance == null ? 0 : balance;
	}

	private void Seed(Path file) throws IOException
	{
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
		{
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "operador":
				Operator o = new Operator();
				o.id = Integer.parseInt(f[1]); o.name = f[2]; o.accountName = f[3]; o.accountRegex = f[4];
				operators.put(o.id, o);
				break;
			case "producto":
				Product p = new Product();
				p.sku = f[1]; p.name = f[2]; p.monto = Double.parseDouble(f[3]); p.info = f[4];
				p.opid = Integer.parseInt(f[5]); p.regex = f[6]; p.costo = Double.parseDouble(f[7]); p.stype = Integer.parseInt(f[8]);
				products.put(p.sku, p);
				break;
			case "entidad":
				Entity e = new Entity();
				e.id = Integer.parseInt(f[1]); e.name = f[2]; e.phone = f[3]; e.parent = Integer.parseInt(f[4]); e.bolsa = f[5];
				entities.put(e.id, e);
				break;
			case "saldo":
				entities.get(Integer.parseInt(f[1])).balances.put(Integer.parseInt(f[2]), Double.parseDouble(f[3]));
				break;
			case "usuario":
				User u = new User();
				u.id = Integer.parseInt(f[1]); u.name = f[2]; u.password = f[3]; u.entity = Integer.parseInt(f[4]); u.usertype = Integer.parseInt(f[5]);
				users.put(u.name, u);
				break;
			case "banco":
				Bank b = new Bank();
				b.id = Integer.parseInt(f[1]); b.entity = Integer.parseInt(f[2]); b.account = f[3]; b.bank = f[4];
				banks.add(b);
				break;
			default:
				throw new IOException("seed: unknown line " + line);
			}
		}
	}

	private void Handle(HttpExchange exchange) throws IOException
	{
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String path = exchange.getRequestURI().getPath();
		Matcher op = Pattern.compile("<(?:\\w+:)?Body[^>]*>\\s*<(?:\\w+:)?(\\w+)([^>]*)>").matcher(body);
		boolean soap12 = body.contains(SOAP12);
		int status = 200;
		String answer;
		if (!"POST".equals(exchange.getRequestMethod()) || !op.find())
		{
			status = 400;
			answer = Fault(soap12, "Solicitud SOAP invalida");
		}
		else
		{
			Matcher ns = Pattern.compile("xmlns=\"([^\"]*)\"").matcher(op.group(2));
			String namespace = ns.find() ? ns.group(1) : "http://tempuri.org/";
			try {
				String result;
				synchronized (this) {
					result = Operation(path, op.group(1), body);
				}
				answer = Envelope(soap12, "<" + op.group(1) + "Response xmlns=\"" + namespace + "\">" + result + "</" + op.group(1) + "Response>");
			} catch (IllegalArgumentException ex) {
				status = 500;
				answer = Fault(soap12, ex.getMessage());
			}
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", (soap12 ? "application/soap+xml" : "text/xml") + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String Operation(String path, String name, String body)
	{
		switch (path + "#" + name) {
		case INDEX + "#GetDataSet": return GetDataSet(body);
		case INDEX + "#GetOperators": return GetOperators(body);
		case INDEX + "#ChgPass": return ChgPass(body);
		case INDEX + "#GetClientList": return GetClientList(body);
		case INDEX + "#Traspaso": return Traspaso(body);
		case MACHINE + "#GetBalance": return GetBalance(body);
		case MACHINE + "#GetTransactions": return GetTransactions(body);
		case MACHINE + "#PayNotification": return PayNotification(body);
		case TRANSACT + "#GetSkuList": return GetSkuList(body);
		case TRANSACT + "#GetTRequestID": return GetTRequestID(body);
		case TRANSACT + "#DoT": return DoT(body);
		case TRANSACT + "#CheckTransaction": return CheckTransaction(body);
		case EXECUTE + "#Execute": return Execute(body);
		default: throw new IllegalArgumentException("Operacion desconocida: " + name);
		}
	}

	/** The user whose name and password the request carries under these tags, or null. */
	private User Authenticate(String body, String userTag, String passwordTag)
	{
		User user = users.get(Tag(body, userTag));
		return (user != null && user.password.equals(Tag(body, passwordTag))) ? user : null;
	}

	private User Require(User user)
	{
		if (user == null)
			throw new IllegalArgumentException("Usuario o clave invalidos");
		return user;
	}

	private String GetDataSet(String body)
	{
		User user = Authenticate(body, "username", "password");
		String[] sentence = Tag(body, "sql_sentence").split("\\|", -1);
		StringBuilder rows = new StringBuilder();
		if (user != null && sentence[0].equals("fa_users") && sentence.length > 1 && sentence[1].equals(user.name))
		{
			Entity entity = entities.get(user.entity);
			rows.append("<any>").append(Element("id", user.id)).append(Element("fk_entities", user.entity))
				.append(Element("parentid", entity.parent)).append(Element("cliente", entity.name))
				.append(Element("usertype", user.usertype)).append("</any>");
		}
		else if (user != null && sentence[0].equals("fa_banks") && sentence.length > 1)
		{
			for (Bank bank : banks)
				if (String.valueOf(bank.entity).equals(sentence[1]))
					rows.append("<any>").append(Element("id", bank.id)).append(Element("cuenta_bancaria", bank.account))
						.append(Element("banco", bank.bank)).append(Element("cliente", entities.get(bank.entity).name)).append("</any>");
		}
		return "<GetDataSetResult><NewDataSet>" + rows + "</NewDataSet></GetDataSetResult>";
	}

	private String GetOperators(String body)
	{
		User user = Authenticate(body, "AuthenticationId", "AuthenticationPassword");
		StringBuilder sb = new StringBuilder("<GetOperatorsResult>");
		sb.append(Element("bolsa", user == null ? "" : entities.get(user.entity).bolsa)).append("<operators>");
		if (user != null)
			for (Operator o : operators.values())
				sb.append("<Operator>").append(Element("operator_id", o.id)).append(Element("name", o.name))
					.append(Element("accountName", o.accountName)).append(Element("accountRegex", o.accountRegex)).append("</Operator>");
		return sb.append("</operators></GetOperatorsResult>").toString();
	}

	private String ChgPass(String body)
	{
		User user = Authenticate(body, "username", "password");
		String nuevo = Tag(body, "new_passs");
		boolean changed = user != null && nuevo.length() > 0;
		if (changed)
			user.password = nuevo;
		return Element("ChgPassResult", changed);
	}

	private String GetClientList(String body)
	{
		User user = Authenticate(body, "AuthenticationId", "AuthenticationPassword");
		if (user == null)
			return "<GetClientListResult><error>1</error><message>Usuario o clave invalidos</message></GetClientListResult>";
		String name = Tag(body, "clientName").toLowerCase(Locale.ROOT);
		int page = Integer.parseInt(Tag(body, "page"));
		int pageSize = Integer.parseInt(Tag(body, "pageSize"));
		List<Entity> found = new ArrayList<Entity>();
		for (Entity e : entities.values())
			if (e.parent == user.entity && e.name.toLowerCase(Locale.ROOT).contains(name))
				found.add(e);
		StringBuilder sb = new StringBuilder("<GetClientListResult><error>0</error><message>OK</message><lista>");
		sb.append(Element("number", found.size()));
		for (int ix = page * pageSize; ix < found.size() && ix < (page + 1) * pageSize; ix++)
		{
			Entity e = found.get(ix);
			double total = 0;
			for (double b : e.balances.values())
				total += b;
			sb.append("<Client>").append(Element("ID", e.id)).append(Element("nombre", e.name))
				.append(Element("telefono", e.phone)).append(Element("balance", total)).append("</Client>");
		}
		return sb.append("</lista></GetClientListResult>").toString();
	}

	private String Traspaso(String body)
	{
		User user = Authenticate(body, "AuthenticationId", "AuthenticationPassword");
		Entity from = user == null ? null : entities.get(user.entity);
		Entity to = entities.get(Integer.parseInt(Tag(body, "FK_entities")));
		double amount = Double.parseDouble(Tag(body, "amount"));
		int opid = from != null && from.bolsa.equals("xCarrier") ? Integer.parseInt(Tag(body, "operator_id")) : 0;
		int code;
		String message;
		if (from == null)
		{ code = 9; message = "Usuario o clave invalidos"; }
		else if (to == null || to.parent != from.id)
		{ code = 1; message = "El cliente no pertenece a su cuenta"; }
		else if (amount <= 0)
		{ code = 3; message = "Monto invalido"; }
		else if (Balance(from.id, opid) < amount)
		{ code = 2; message = "Saldo insuficiente para el traspaso"; }
		else
		{
			from.balances.put(opid, Balance(from.id, opid) - amount);
			to.balances.put(opid, Balance(to.id, opid) + amount);
			Map<String, String> transfer = new LinkedHashMap<String, String>();
			transfer.put("user", user.name);
			transfer.put("client", "" + to.id);
			transfer.put("amount", "" + amount);
			transfer.put("operator_id", "" + opid);
			transfer.put("referencia", Tag(body, "referencia"));
			transfers.add(transfer);
			code = 0;
			message = "Traspaso realizado";
		}
		return "<TraspasoResult>" + Element("returnCode", code) + Element("message", message) + "</TraspasoResult>";
	}

	private String GetBalance(String body)
	{
		Entity entity = entities.get(Require(Authenticate(body, "user", "password")).entity);
		StringBuilder sb = new StringBuilder();
		if (entity.bolsa.equals("xCarrier"))
		{
			sb.append("<root>");
			for (Map.Entry<Integer, Double> b : entity.balances.entrySet())
				sb.append("<carrier>").append(Element("name", operators.get(b.getKey()).name))
					.append(Element("balance", String.format(Locale.US, "%.2f", b.getValue()))).append("</carrier>");
			sb.append("</root>");
		}
		else
			sb.append(Element("global", String.format(Locale.US, "%.2f", Balance(entity.id, 0))));
		return Element("GetBalanceResult", sb.toString());
	}

	private String GetTransactions(String body)
	{
		User user = Require(Authenticate(body, "user", "password"));
		String day = Tag(body, "ddMMyyyy");
		StringBuilder sb = new StringBuilder("<root>");
		for (Sale s : sales.values())
			if (s.user.equals(user.name) && s.date.startsWith(day + " "))
				sb.append("<tr>").append(Element("id", s.id)).append(Element("date", s.date)).append(Element("cia", s.cia))
					.append(Element("cel", s.account)).append(Element("amount", s.amount)).append(Element("res", s.res))
					.append(Element("aut", s.aut)).append(Element("usr", s.user)).append(Element("comments", s.description)).append("</tr>");
		return Element("GetTransactionsResult", sb.append("</root>").toString());
	}

	private String PayNotification(String body)
	{
		User user = Authenticate(body, "user", "password");
		String reference = Tag(body, "reference");
		boolean repeated = false;
		for (Notice n : notices)
			repeated |= n.reference.equals(reference);
		boolean success = user != null && !repeated && reference.length() > 0;
		if (success)
		{
			Notice n = new Notice();
			n.user = user.name; n.date = Tag(body, "ddMMyyyyHHmmss"); n.bank = Tag(body, "bank");
			n.account = Tag(body, "bank_account"); n.reference = reference; n.amount = Tag(body, "amount");
			notices.add(n);
		}
		return "<PayNotificationResult>" + Element("success", success) + "</PayNotificationResult>";
	}

	private String GetSkuList(String body)
	{
		Require(Authenticate(body, "username", "password"));
		StringBuilder sb = new StringBuilder("<root>");
		for (Product p : products.values())
			sb.append("<product>").append(Element("name", p.name)).append(Element("sku", p.sku)).append(Element("monto", p.monto))
				.append(Element("info", p.info)).append(Element("costo", p.costo)).append(Element("regex", p.regex))
				.append(Element("stype", p.stype)).append(Element("opid", p.opid)).append("</product>");
		return Element("GetSkuListResult", sb.append("</root>").toString());
	}

	private String GetTRequestID(String body)
	{
		User user = Require(Authenticate(body, "username", "password"));
		String id = "" + (m_nextId++);
		requests.put(id, user.name);
		return Element("GetTRequestIDResult", id);
	}

	private String DoT(String body)
	{
		String request = Tag(body, "TRequestID");
		String username = Tag(body, "username");
		if (!username.equals(requests.get(request)))
			throw new IllegalArgumentException("TRequestID invalido");
		Sale sale = sales.get(request);
		if (sale == null)
		{
			User user = users.get(username);
			Entity entity = entities.get(user.entity);
			Product product = products.get(Tag(body, "skuCode"));
			sale = new Sale();
			sale.id = m_nextId++;
			sale.request = request;
			sale.user = username;
			sale.date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
			sale.account = Tag(body, "op_account");
			sale.amount = Double.parseDouble(Tag(body, "monto"));
			sale.aut = "";
			int opid = product == null ? 0 : product.opid;
			sale.cia = product == null ? "" : operators.get(opid).name;
			int wallet = entity.bolsa.equals("xCarrier") ? opid : 0;
			if (product == null)
			{ sale.rcode = 12; sale.description = "Producto no valido"; }
			else if (!sale.account.matches(operators.get(opid).accountRegex))
			{ sale.rcode = 10; sale.description = "Cuenta invalida para " + sale.cia; }
			else if (sale.amount <= 0 || (product.monto > 0 && sale.amount != product.monto))
			{ sale.rcode = 14; sale.description = "Monto invalido"; }
			else if (Balance(entity.id, wallet) < sale.amount)
			{ sale.rcode = 11; sale.description = "Saldo insuficiente"; }
			else
			{
				entity.balances.put(wallet, Balance(entity.id, wallet) - sale.amount);
				sale.rcode = 0;
				sale.description = "Transaccion exitosa " + product.name;
				sale.aut = String.format("%06d", (sale.id * 7919 + 104729) % 1000000);
			}
			sale.res = sale.rcode == 0 ? "EXITO" : "FRACASO";
			sales.put(request, sale);
		}
		return TransactionResult("DoTResult", sale);
	}

	private String CheckTransaction(String body)
	{
		String request = Tag(body, "TRequestID");
		Sale sale = sales.get(request);
		if (sale == null || !sale.user.equals(Tag(body, "username")))
			throw new IllegalArgumentException("Transaccion no encontrada " + request);
		return TransactionResult("CheckTransactionResult", sale);
	}

	private String TransactionResult(String tag, Sale sale)
	{
		return "<" + tag + ">" + Element("transaction_id", sale.id) + Element("rcode", sale.rcode)
			+ Element("rcode_description", sale.description) + Element("op_account", sale.account)
			+ Element("op_authorization", sale.aut) + "</" + tag + ">";
	}

	private String Execute(String body)
	{
		User user = Require(Authenticate(body, "username", "password"));
		Map<String, String> call = new LinkedHashMap<String, String>();
		call.put("user", user.name);
		for (String field : new String[] { "command", "deviceId", "latitude", "longitude" })
			call.put(field, Tag(body, field));
		executed.add(call);
		return Element("ExecuteResult", "OK");
	}

	private static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

	private static String Envelope(boolean soap12, String content)
	{
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + (soap12 ? SOAP12 : SOAP11)
			+ "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>"
			+ content + "</soap:Body></soap:Envelope>";
	}

	private static String Fault(boolean soap12, String message)
	{
		if (soap12)
			return Envelope(true, "<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"es\">"
				+ Escape(message) + "</soap:Text></soap:Reason></soap:Fault>");
		return Envelope(false, "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + Escape(message) + "</faultstring></soap:Fault>");
	}

	private static String Element(String name, Object value)
	{
		return "<" + name + ">" + Escape(String.valueOf(value)) + "</" + name + ">";
	}

	/** Text of the first element with this local name in the request, unescaped; "" when absent. */
	private static String Tag(String xml, String name)
	{
		Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + name + ">", Pattern.DOTALL).matcher(xml);
		if (!m.find())
			return "";
		return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	private static String Escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
