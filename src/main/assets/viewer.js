// Shows the cast note. The token comes from the URL fragment, which the browser never sends;
// /snapshot is polled with it, and the note is drawn again whenever its revision changes. Images
// whose src is /api/media/<id> are fetched from /media/<id> with the token and shown as blob: URLs.
(function () {
  var auth = {headers: {Authorization: 'Bearer ' + location.hash.slice(1)}};
  var title = document.getElementById('title');
  var note = document.getElementById('note');
  var revision = -1;

  function show(data) {
    revision = data.revision;
    title.textContent = document.title = data.title;
    // Parsed in a detached document first, so no image loads before its src is replaced.
    var doc = new DOMParser().parseFromString(data.html, 'text/html');
    doc.querySelectorAll('img').forEach(function (img) {
      var media = /^\/api\/media\/([a-f0-9-]{36})$/i.exec(img.getAttribute('src') || '');
      img.removeAttribute('src');
      if (media) fetch('/media/' + media[1], auth)
        .then(function (r) { if (!r.ok) throw r; return r.blob(); })
        .then(function (b) { img.src = URL.createObjectURL(b); })
        .catch(function () {});
    });
    note.replaceChildren.apply(note, Array.from(doc.body.childNodes));
  }

  function poll() {
    fetch('/snapshot', auth)
      .then(function (r) { if (!r.ok) throw r; return r.json(); })
      .then(function (data) { if (data.revision !== revision) show(data); })
      .catch(function () { title.textContent = '投屏已结束'; })
      .then(function () { setTimeout(poll, 2000); });
  }

  poll();
})();
