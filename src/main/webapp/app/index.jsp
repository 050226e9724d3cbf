<%@ page contentType="text/html;charset=UTF-8"
         import="java.util.Map, kr.co.jallalor.swift.sp.api.SPApiManager, kr.co.jallalor.swift.sp.api.SPSessionInformation" %>
<%-- A protected page of the application, behind SpSessionCheckFilter: the example of SPApiManager.
     ?api=create&user=U | addInfo&key=K&value=V | removeInfo&key=K | remove | sso&entity_id=E[&RelayState=R] --%>
<%!
    static String esc(Object value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
%>
<%
    SPApiManager api = new SPApiManager(request, response);
    String action = request.getParameter("api");
    String created = "create".equals(action) ? api.createSPSession(request.getParameter("user")) : null;
    if ("addInfo".equals(action)) {
        SPSessionInformation info = new SPSessionInformation(request.getParameter("key"));
        info.put("value", request.getParameter("value"));
        api.addUserSessionInfo(api.getUserSession().getSessionID(), info);
    } else if ("removeInfo".equals(action)) {
        api.removeUserSessionInfo(request.getParameter("key"));
    } else if ("remove".equals(action)) {
        api.removeSPUserSession();
    } else if ("sso".equals(action)) {
        api.executeSingleSignOn(request.getParameter("RelayState") != null ? request.getParameter("RelayState") : "app/",
                request.getParameter("entity_id"));
        return;
    }
    boolean exists = api.existSPUserSession();
%>
<html>
<head><title>Swift SP example application</title></head>
<body>
<h1>Swift SP example application</h1>
<table border="1">
    <tr><th>SSO_USER_ID</th><td id="SSO_USER_ID"><%= esc(session.getAttribute("SSO_USER_ID")) %></td></tr>
    <tr><th>existSPUserSession()</th><td id="exist"><%= exists %></td></tr>
<% if (created != null) { %>
    <tr><th>createSPSession()</th><td id="created"><%= esc(created) %></td></tr>
<% } %>
<% if (exists) { %>
    <tr><th>getUserID()</th><td id="userID"><%= esc(api.getUserID()) %></td></tr>
    <tr><th>getAuthnIndex()</th><td id="authnIndex"><%= esc(api.getAuthnIndex()) %></td></tr>
    <tr><th>getAuthnClass()</th><td id="authnClass"><%= esc(api.getAuthnClass()) %></td></tr>
<%     for (Map.Entry<String, Object> info : api.getUserSession().getSessionInformation().entrySet()) { %>
    <tr><th>session information <%= esc(info.getKey()) %></th><td id="info-<%= esc(info.getKey()) %>"><%= esc(info.getValue()) %></td></tr>
<%     } %>
<% } %>
    <tr><th>getEntityID()</th><td><%= esc(api.getEntityID()) %></td></tr>
    <tr><th>getUrl()</th><td><%= esc(api.getUrl()) %></td></tr>
    <tr><th>getSLOUrl()</th><td><%= esc(api.getSLOUrl()) %></td></tr>
    <tr><th>getDefaultIdpEntityID()</th><td><%= esc(api.getDefaultIdpEntityID()) %></td></tr>
</table>
<p>
    <a href="<%= esc(api.getUrl()) %>/attributeQuery?RelayState=app/">Attribute query</a> |
    <a href="<%= esc(api.getSLOUrl()) %>?RelayState=app/">Single logout</a> |
    <a href="<%= esc(api.getUrl()) %>/sessionLogOut?entity_id=<%= esc(api.getDefaultIdpEntityID()) %>&amp;RelayState=app/">Local logout</a>
</p>
</body>
</html>
