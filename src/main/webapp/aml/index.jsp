<%@ page contentType="text/aml" session="false" %>
<aml><text>Hello <%= request.getParameter("name") %></text></aml>
