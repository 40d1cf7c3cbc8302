// Stand-in for the jQuery metadata plugin that the on/off step loads: reads the
// {name: 'value', ...} options written in an element's class attribute.
jQuery.fn.metadata = function () {
	var options = {};
	var pair = /(\w+)\s*:\s*'([^']*)'/g;
	var match;
	while ((match = pair.exec(this.attr('class') || '')) !== null) {
		options[match[1]] = match[2];
	}
	return options;
};
