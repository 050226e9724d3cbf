<%@ page contentType="text/html;charset=UTF-8" import="kr.co.jallalor.swift.common.service.SwiftErrorHandler" %>
<%-- Swift SP ErrorPage: every failure is redirected here with ?errcode=N --%>
<%
    String errcode = request.getParameter("errcode");
    int code = errcode != null && errcode.matches("\\d{1,6}") ? Integer.parseInt(errcode) : 0;
%>
<html>
<head><title>Swift SP error <%= code %></title></head>
<body>
<h1>Swift SP error <%= code %></h1>
<p><%= code == 0 ? "" : new SwiftErrorHandler().getErrorMessage(code) %></p>
<p><a href="app/">Back to the application</a></p>
</body>
</html>
