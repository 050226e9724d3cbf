<%@ page contentType="text/html;charset=UTF-8" %>
<%-- AppLoginFormPage: where SpSessionCheckFilter sends users while the IdP health check fails.
     The application's own emergency login: it marks the HttpSession LOCAL_LOGIN, which the filter
     lets through. A real application checks its own credentials here. --%>
<%
    String userID = request.getParameter("userID");
    if ("POST".equals(request.getMethod()) && userID != null && userID.length() > 0) {
        session.setAttribute("LOCAL_LOGIN", userID);
        response.sendRedirect("app/");
        return;
    }
%>
<html>
<head><title>Swift SP emergency login</title></head>
<body>
<h1>The identity provider cannot be reached</h1>
<form method="post" action="login.jsp">
    User ID <input type="text" name="userID"/>
    <input type="submit" value="Login"/>
</form>
</body>
</html>
