// home page: the signed-in user's start page
module.exports = {
  el: '#root',
  data: { page: 'home' },
  template: '<div><text>home</text></div>'
}
