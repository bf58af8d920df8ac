// login page: login code, password, remember me
module.exports = {
  el: '#root',
  data: { page: 'login', login_code: '', pwd: '', cache: true },
  template: '<div><text>login</text><input type="text"/><input type="password"/><text>login</text></div>'
}
