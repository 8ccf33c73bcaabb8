/*
 * Holds the process-wide state of the app: the logged-in user, the selected product, and the
 * product and operator lists that screens read through GetApp. It also builds web-service URLs by
 * adding fixed endpoint paths to a base URL chosen per platform. A company id resolves to a
 * platform through a lookup map, and falls back to default_platform when the id is not in it. The
 * constructor stores the instance statically, so GetApp returns null until Android has created the
 * Application.
 */
package brisabex.ganemas;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import brisabex.tools.BluetoothPrinter;

public class ATRecargaApp extends Application {
	private static ATRecargaApp m_app;
	
	public static ATRecargaApp GetApp()
	{
		return m_app;
	}
	
	public final boolean IsRecargatodo = false;
	public final boolean UsarNipLocal = true;
	public final boolean DesabilitarTraspaso = true;
	public final boolean PedirPasswordEnTransaccion = true;
	public final boolean Confirm_accountInTransactions=true;
	
	public final boolean E_USSD_MOVI = false;
	
	public final boolean GotoMainMenuAfterDoT = true;
	
	
	
	
	public enum Platform {
		default_platform;
	};
	/**
	 * The system property overrides the built-in monitor endpoint; with it unset, the default URL
	 * is used.
	 */
	public final String WS_execute = System.getProperty("ganemas.monitor", "http://monitor-host.example/monitor/Modules/Execute.asmx");
		
	
	private Map<Platform,String> map_platform_url;
	private Map<Integer,Platform> map_cia_platform;
	public BluetoothPrinter m_printer = null;
	
	public  String WS_machinesUrl(Platform p_plataforma)
	{
		return map_platform_url.get(p_plataforma) + "/ventas/machine.asmx";
	}

	/**
	 * InitMaps leaves map_cia_platform empty, so with the maps as built there every cia_id
	 * resolves to default_platform.
	 */
	public String WS_machinesUrl(int cia_id)
	{
		Platform p = Platform.default_platform;
		if (map_cia_platform.containsKey(cia_id))
			p = map_cia_platform.get(cia_id);
		return map_platform_url.get(p) + "/ventas/machine.asmx";
	}

	public String WS_transactUrl(Platform p_plataforma)
	{
		return map_platform_url.get(p_plataforma) + "/transact.asmx";
	}

	public String WS_transactUrl(int cia_id)
	{
		Platform p = Platform.default_platform;
		if (map_cia_platform.containsKey(cia_id))
			p = map_cia_platform.get(cia_id);
		return map_platform_url.get(p) + "/transact.asmx";
	}

	public String WS_indexUrl(Platform p_plataforma)
	{
		return map_platform_url.get(p_plataforma) + "/ws/index.asmx";
	}

	public String WS_indexUrl(int cia_id)
	{
		Platform p = Platform.default_platform;
		if (map_cia_platform.containsKey(cia_id))
			p = map_cia_platform.get(cia_id);
		return map_platform_url.get(p) + "/ws/index.asmx";
	}
	
/**
 * Only default_platform gets a base URL. The WS_* methods append their path to it, e.g. the portal
 * base plus "/transact.asmx" for WS_transactUrl.
 */
private void InitMaps()
{
	map_platform_url = new HashMap<Platform, String>();
	map_cia_platform = new HashMap<Integer, Platform>();
	map_platform_url.put(Platform.default_platform, System.getProperty("ganemas.portal", "https://www.topup-service.example/portal"));
}

	public String username;
	public String password;
	public String m_deviceId;
	public Platform m_plataforma;
	public int m_userId;
	public int m_clientId;
	public int m_parentId;
	public String m_clientName;
	
	public Product selectedProduct;
	
	private List<Product> product_list;
	
	public String bolsa;
		
	private List<Operator> operators_list;
	public String traspaso_cliente;
	
	private static config m_cfg = null;
	/**
	 * The config is created on the first call and then shared by every caller for the life of the
	 * process.
	 */
	public static config GetConfig() {
		if (m_cfg == null) m_cfg = new config();
		return m_cfg;
	}
	
	public ATRecargaApp() {
		m_app = this;
		
		username = "";
		password = "";
		m_deviceId ="";
		m_plataforma = Platform.default_platform;
		m_userId = 0;
		m_clientId = 0;
		m_parentId = 0;
		m_clientName = "";
		
		selectedProduct = null;
		
		product_list = null;
		
		bolsa = "";
		operators_list = null;

		traspaso_cliente = "";
		InitMaps();
	}
	
	/**
	 * Returns a new list on each call. It is empty when no product list has been set or opid is 0,
	 * and otherwise holds the products whose opid matches, in the stored order.
	 */
	public List<Product> OPERATOR_getProductList(int opid)
	{
		List<Product> lp=new ArrayList<Product>();
		if (product_list != null && opid != 0)
		for (int ix=0;ix<product_list.size();ix++)
		{
			Product p = product_list.get(ix);
			if (p.opid==opid)
				lp.add(p);
		}
		return lp;
	}
	
	public void SetProductList(List<Product> pl)
	{
		product_list = pl;
	}
	public List<Product> GetProductList()
	{
		return product_list;
	}
	
	/**
	 * Returns null both when no operator has that id and when the list is unset, because the
	 * resulting exception is swallowed.
	 */
	public Operator GetOperator(int opid)
	{
		try {
			for (int ix=0;ix<operators_list.size();ix++)
			{
				Operator operator = operators_list.get(ix);
				if (operator.operator_id==opid) return operator;
			}
		}catch (Exception e1){}
		return null;
	}
	
	/**
	 * This overload has no try block, so it requires SetOperatorsList to have been given a
	 * non-null list. Otherwise the caller gets a NullPointerException.
	 */
	public Operator GetOperator(String opName)
	{
		for (int ix=0;ix<operators_list.size();ix++)
		{
			Operator operator = operators_list.get(ix);
			if (operator.name.equals(opName)) return operator;
		}
		return null;
	}
	
	public void SetOperatorsList(List<Operator> opl)
	{
		operators_list = opl;
	}
	public List<Operator> GetOperatorsList()
	{
		return operators_list;
	}

}
