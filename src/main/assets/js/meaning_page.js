// Functions the app calls on its meaning pages through loadUrl("javascript:...").

function setMeaningContent(html, sounds) {
  document.getElementById('content').innerHTML = html;
}

// A dictionary answered later: its text goes into its block, which then shows.
function showOnlineDict(defId, html, dictId, meaningId) {
  var target = document.getElementById(defId) || document.getElementById(meaningId);
  if (target) target.innerHTML = html;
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
  if (meaning) meaning.innerHTML = '<img class="db" style="max-width:95%" src="' + url + '"/>';
}
