// detail page: opened from another page with its data
module.exports = {
  el: '#root',
  data: { page: 'detail' },
  template: '<div><text>detail</text><a href="home.js"><text>home</text></a></div>'
}
