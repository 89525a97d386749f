/*
 * Blocks of a layout page: the page holds the content of the blocks that the cookie "ps.blocks"
 * names; each other block is loaded from its block URL (/block/<group or ~>/<path>) into its
 * section. Plain script, no library.
 */
(function () {
  var sections = document.querySelectorAll('section.ps-block[data-display="false"][data-href]');
  Array.prototype.forEach.call(sections, function (section) {
    var xhr = new XMLHttpRequest();
    xhr.open('GET', OBVAVIK.Constants.siteprefix + '/block' + section.getAttribute('data-href'));
    xhr.onload = function () {
      if (xhr.status !== 200) return;
      var box = document.createElement('div');
      box.innerHTML = xhr.responseText;
      var loaded = box.querySelector('section');
      if (loaded) section.parentNode.replaceChild(loaded, section);
    };
    xhr.send();
  });
})();
