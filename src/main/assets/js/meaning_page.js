// Functions the app calls on its meaning pages through loadUrl("javascript:...").

// hidden: a JSON array of the dictionaries whose meaning the user hid.
function setMeaningContent(html, hidden) {
  document.getElementById('content').innerHTML = html;
  var ids = JSON.parse(hidden || '[]');
  for (var i = 0; i < ids.length; i++) {
    var meaning = document.getElementById('meaning-' + ids[i]);
    if (meaning) meaning.style.display = 'none';
  }
  makeSpeakers();
  location.href = 'dbevent://onMeaningLoaded';
}

function sendEvent(name, data) {
  location.href = 'dbevent://' + name + '&' + data;
}

// A block's show/hide toggle: the app records the dictionaries hidden.
function toggleDictMeaning(dictId) {
  var meaning = document.getElementById('meaning-' + dictId);
  if (!meaning) return;
  var hide = meaning.style.display != 'none';
  meaning.style.display = hide ? 'none' : 'block';
  sendEvent(hide ? 'onMeaningHidden' : 'onMeaningShown', dictId);
}

// The speakers inside meanings are plain buttons.
function makeSpeakers() {
  var inputs = document.querySelectorAll('input.b-sspk, input.b-sspk-ex, input.button-dict-speaker');
  for (var i = 0; i < inputs.length; i++) {
    inputs[i].type = 'button';
    inputs[i].value = '\uD83D\uDD08';
  }
}

function onDictSpeakerClicked(dictId) {
  sendEvent('onDictSpeakerClicked', dictId);
}

// A speaker of an example pronounces the word in its span's language; a translator row's
// speaker reads the row's text.
document.addEventListener('click', function (e) {
  var input = e.target, span = input.parentNode;
  if (input.tagName != 'INPUT' || !span) return;
  var lang = span.getAttribute('lang');
  if (input.classList.contains('b-sspk-ex'))
    sendEvent('webview_onExSpeakerClicked', encodeURIComponent(JSON.stringify({lang: lang})));
  else if (input.classList.contains('b-sspk'))
    sendEvent('webview_onTranslatorSpeakerClicked',
        encodeURIComponent(JSON.stringify({lang: lang, sentences: span.textContent})));
});

// A dictionary answered later: its text goes into its block, which then shows.
function showOnlineDict(defId, html, dictId, meaningId) {
  var target = document.getElementById(defId) || document.getElementById(meaningId);
  if (target) target.innerHTML = html;
  makeSpeakers();
  var block = document.getElementById(dictId);
  if (block) block.style.display = 'block';
}

function hideDictMeaning(dictId) {
  var block = document.getElementById(dictId);
  if (block) block.style.display = 'none';
}

// Tapping a word of a meaning hands [text, word] to the app.
function switchToTapMode(arg) {
  document.body.onclick = function (e) {
    if (e.target.tagName == 'A') return;
    var range = document.caretRangeFromPoint(e.clientX, e.clientY);
    if (!range || range.startContainer.nodeType != 3) return;
    var text = range.startContainer.textContent, a = range.startOffset, b = a;
    while (a > 0 && /\w/.test(text.charAt(a - 1))) a--;
    while (b < text.length && /\w/.test(text.charAt(b))) b++;
    if (b > a)
      location.href = 'dbevent://webview_onWLinkClicked&'
          + encodeURIComponent(JSON.stringify([text, text.substring(a, b)]));
  };
}

function scrollToTopPage() {
  window.scrollTo(0, 0);
}

// Flash cards: the page shows through to the card, and a loading mark waits for the meaning.
function setFlashCardMode() {
  document.body.classList.add('flashcard');
}

function showFlashCardIndicator(id) {
  var mark = document.getElementById(id);
  if (mark) mark.style.display = 'block';
}

function hideFlashCardIndicator(id) {
  var mark = document.getElementById(id);
  if (mark) mark.style.display = 'none';
}

// The main screen's tabs: All shows the dictionaries' blocks again; Definition, Synonyms and
// Related show their text in their place.
function showOtherTab(html) {
  document.getElementById('content').style.display = 'none';
  var other = document.getElementById('other-tab');
  if (!other) {
    other = document.createElement('div');
    other.id = 'other-tab';
    document.body.appendChild(other);
  }
  other.innerHTML = html;
  other.style.display = 'block';
}

function showFirstAllTab(arg) {
  var other = document.getElementById('other-tab');
  if (other) other.style.display = 'none';
  document.getElementById('content').style.display = 'block';
}

function showDictMeaning(dictId) {
  var block = document.getElementById(dictId);
  if (block) block.style.display = 'block';
}

// The word's picture in the pictures block.
function updatePicDictWithURL(url) {
  var meaning = document.getElementById('meaning-wikipic');
  if (meaning) meaning.innerHTML = '<img class="db" style="max-width:95%" src="' + url + '"/>'
      + '<br><a href="dbevent://changePictureImage">Change picture</a>';
}

// The main screen's page. A tapped word of a meaning (the spans the app makes) goes to the app
// with its neighbours: [before, word, after].
function wlinkClicked(span) {
  function text(node) { return node && node.tagName == 'SPAN' ? node.textContent.trim() : ''; }
  location.href = 'dbevent://webview_onWLinkClicked&' + encodeURIComponent(JSON.stringify(
      [text(span.previousElementSibling), span.textContent.trim(), text(span.nextElementSibling)]));
}

// Quick navigation: to a dictionary's block, its meaning shown.
function jumpToSelectDict(dictId) {
  var block = document.getElementById(dictId);
  if (block) block.scrollIntoView(true);
}

function showDictionaryMeaningWithId(dictId) {
  showDictMeaning(dictId);
  var meaning = document.getElementById('meaning-' + dictId);
  if (meaning) meaning.style.display = 'block';
}

// A dictionary's meaning as text, to share.
function getDictMeaningAsText(dictId) {
  var block = document.getElementById(dictId);
  if (!block) return '';
  var parts = block.querySelectorAll('.dict-name, .dict-word, .meaning'), lines = [];
  for (var i = 0; i < parts.length; i++) lines.push(parts[i].innerText);
  return lines.join('\n').replace(/\s*\n\s*/g, ' ').trim();
}

// Elements of the page shown only once it has loaded.
function showOptionContent() {
  var options = document.querySelectorAll('.option');
  for (var i = 0; i < options.length; i++) options[i].style.display = 'block';
}

// The Pictures tab: the pictures dictionary's block in the tab's place.
function showPicTab(dictId) {
  var block = document.getElementById(dictId);
  showOtherTab(block ? block.innerHTML : '');
}

// A pronunciation loads: the speakers (or the one of that id) are dimmed until it is ready.
function setSpeakersLoading(id, loading) {
  var one = id ? document.getElementById(id) : null;
  var speakers = one ? [one] : document.querySelectorAll('.dict-speaker');
  for (var i = 0; i < speakers.length; i++) speakers[i].style.opacity = loading ? '0.4' : '1';
}
function onSoundLoading(word) { setSpeakersLoading(null, true); }
function onSoundLoaded(word) { setSpeakersLoading(null, false); }
function onSoundLoadingExt(divId) { setSpeakersLoading(divId, true); }
function onSoundLoadedExt(divId) { setSpeakersLoading(divId, false); }
