/*
 * A web page to step through parser configurations by hand. A sentence starts a ParseContext kept
 * in the HTTP session; the page shows stack and buffer, one link per permissible transition, a
 * back link and the configuration drawn as PNG. Every request carries the signature of the
 * configuration it refers to (sig), optionally a transition to apply to it (tr, a TR.k char), and
 * the display options curved (1/0), cc (a ColorCoding name) and scale; png=1 asks for the image
 * instead of the page. A signature that is not stored or a transition that is not permissible
 * answers 400.
 */
package ims.util.visualtrans;

import ims.oracle.Configuration;
import ims.oracle.Configuration.TR;
import ims.util.visualtrans.ParseContext.ColorCoding;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@WebServlet("/vis")
public class VisualizationServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Maps TR.k, as a one-char string, to its transition; ParseContext reads signatures with it.
	 */
	static final Map<String, Configuration.TR> k2TRLookup = new HashMap<>();
	static {
		for(TR tr: TR.values()) k2TRLookup.put(String.valueOf(tr.k), tr);
	}

	/** SB is left out: Configuration cannot apply it. */
	static final TR[] TRS = { TR.SH, TR.LA, TR.RAS, TR.SW };

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		HttpSession session = req.getSession();
		ParseContext ctx = (ParseContext) session.getAttribute("ctx");
		boolean curved;
		ColorCoding cc;
		double scale;
		try {
			String p = req.getParameter("curved");
			curved = p != null ? p.equals("1") : ctx == null || ctx.curved;
			p = req.getParameter("cc");
			cc = p != null ? ColorCoding.valueOf(p) : ctx == null ? ColorCoding.LastAndNonProj : ctx.cc;
			p = req.getParameter("scale");
			scale = p != null ? Double.parseDouble(p) : ctx == null ? 1.0 : ctx.scaleFactor;
		} catch(IllegalArgumentException e) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "bad option");
			return;
		}
		if(!(scale > 0 && scale <= 4)) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "scale must be in (0, 4]");
			return;
		}
		String sentence = req.getParameter("sentence");
		String sig = req.getParameter("sig");
		if(sentence != null && !sentence.trim().isEmpty()) {
			// ParseContext inserts the root into the list, so it must be modifiable.
			ctx = new ParseContext(new ArrayList<>(Arrays.asList(sentence.trim().split("\\s+"))), TRS, curved, cc);
			session.setAttribute("ctx", ctx);
			sig = ctx.current.getTransitionSeqSignature();
		}
		if(ctx == null) {
			if(sig != null || req.getParameter("png") != null) {
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "no sentence");
				return;
			}
			page(resp, null, null, curved, cc, scale);
			return;
		}
		synchronized(ctx) {
			if(sig == null) sig = ctx.current.getTransitionSeqSignature();
			if(!ctx.configs.containsKey(sig)) {
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "unknown signature");
				return;
			}
			String k = req.getParameter("tr");
			if(k != null) {
				TR tr = k2TRLookup.get(k);
				if(tr == null || !Arrays.asList(ctx.trs).contains(tr) || !ctx.configs.get(sig).isPermissible(tr)) {
					resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "transition not permissible");
					return;
				}
				ctx.applyTr(tr, sig);
				sig = ctx.current.getTransitionSeqSignature();
			} else
				ctx.setCurrent(sig);
			// The context keeps the settings for the next request; getPNG renders at its scale.
			ctx.setCurved(curved);
			ctx.cc = cc;
			ctx.setScaleFactor(scale);
			if(req.getParameter("png") != null) {
				byte[] png = ctx.getPNG(sig, curved, cc);
				resp.setContentType("image/png");
				resp.setContentLength(png.length);
				resp.getOutputStream().write(png);
				return;
			}
			page(resp, ctx, sig, curved, cc, scale);
		}
	}

	private static void page(HttpServletResponse resp, ParseContext ctx, String sig, boolean curved, ColorCoding cc, double scale) throws IOException {
		resp.setContentType("text/html; charset=UTF-8");
		PrintWriter w = resp.getWriter();
		String opts = "&amp;curved=" + (curved ? 1 : 0) + "&amp;cc=" + cc + "&amp;scale=" + scale;
		w.println("<!DOCTYPE html>\n<html><head><title>Transitions</title></head><body>");
		w.println("<form action=\"vis\">Sentence: <input name=\"sentence\" size=\"60\">");
		if(sig != null) w.println("<input type=\"hidden\" name=\"sig\" value=\"" + sig + "\">");
		w.println("<select name=\"curved\"><option value=\"1\"" + (curved ? " selected" : "") + ">curved</option>"
				+ "<option value=\"0\"" + (curved ? "" : " selected") + ">straight</option></select>");
		w.print("<select name=\"cc\">");
		for(ColorCoding c: ColorCoding.values())
			w.print("<option" + (c == cc ? " selected" : "") + ">" + c + "</option>");
		w.println("</select>");
		w.println("Scale: <input name=\"scale\" size=\"4\" value=\"" + scale + "\">");
		w.println("<input type=\"submit\" value=\"Show\"></form>");
		if(ctx != null) {
			Configuration c = ctx.current;
			StringBuilder sb = new StringBuilder();
			for(int i = c.stackSize() - 1; i >= 0; --i) sb.append(' ').append(esc(ctx.forms[c.peekStack(i)]));
			sb.append(" | buffer:");
			for(int i = 0; i < c.bufferSize(); ++i) sb.append(' ').append(esc(ctx.forms[c.peekBuffer(i)]));
			w.println("<p>Signature " + sig + (c.isTerminal() ? " (terminal)" : "") + "</p>");
			w.println("<p>stack:" + sb + "</p>\n<p>");
			for(TR tr: ctx.trs) {
				if(c.isPermissible(tr))
					w.println("<a href=\"vis?sig=" + sig + "&amp;tr=" + tr.k + opts + "\" style=\"background:"
							+ tr.htmlColor + "\">" + tr.name + "</a>");
				else
					w.println("<span style=\"color:gray\">" + tr.name + "</span>");
			}
			if(sig.length() > 1) w.println("<a href=\"vis?sig=" + sig.substring(0, sig.length() - 1) + opts + "\">back</a>");
			w.println("</p>\n<img src=\"vis?png=1&amp;sig=" + sig + opts + "\" alt=\"configuration\">");
		}
		w.println("</body></html>");
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

}
