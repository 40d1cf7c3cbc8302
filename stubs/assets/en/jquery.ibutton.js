// Stand-in for the jQuery iButton plugin that the on/off step loads: turns each checkbox into
// an on/off switch that shows the labelOn / labelOff of its metadata. The checkbox stays the value.
jQuery.fn.iButton = function () {
	return this.each(function () {
		var box = jQuery(this).hide();
		var options = box.metadata();
		var button = jQuery('<span class="ibutton"></span>').insertAfter(box);
		var show = function () {
			button.toggleClass('ibutton-on', box.prop('checked'));
			button.text(box.prop('checked') ? options.labelOn : options.labelOff);
		};
		button.on('click', function () {
			box.prop('checked', !box.prop('checked'));
			show();
		});
		show();
	});
};
