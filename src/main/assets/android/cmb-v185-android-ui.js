// The page's voice over the native speech bridge.
window.CMBAndroidVoice = {
  speak: function (text, lang) {
    return JSON.parse(window.WhiteCoreVoice.speak(String(text || ''), String(lang || 'en-GB')));
  },
  stop: function () {
    return JSON.parse(window.WhiteCoreVoice.stop());
  }
};
