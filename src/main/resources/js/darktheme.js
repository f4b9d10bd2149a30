// Flips the dark theme cookie on a click of either toggle, or with "sync with OS theme" makes it
// follow prefers-color-scheme; the page reloads whenever that changes whether the stylesheet is on.
(function () {
    var COOKIE = 'com.soldara.confluence.darktheme.active';

    function cookieOn() {
        return document.cookie.split('; ').indexOf(COOKIE + '=true') >= 0;
    }

    function flip() {
        document.cookie = COOKIE + '=' + !cookieOn() + '; path=/; max-age=31536000';
        window.location.reload();
    }

    document.addEventListener('click', function (event) {
        var toggle = event.target.closest && event.target.closest('#darktheme-toggle-top, #darktheme-toggle-user');
        if (toggle) {
            event.preventDefault();
            flip();
        }
    });

    var data = document.getElementById('darktheme-data');
    if (data && data.getAttribute('data-syncostheme') === 'true' && window.matchMedia) {
        var osDark = window.matchMedia('(prefers-color-scheme: dark)');
        var sync = function () {
            // Force dark theme inverts the cookie, so the stylesheet's state is read from the page.
            if (osDark.matches !== (data.getAttribute('data-active') === 'true')) {
                flip();
            }
        };
        sync();
        osDark.addEventListener('change', sync);
    }
})();
